/*
 * Adds dur to RegionElement for the timed elements, and durationSec turns it into whole seconds.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute

/**
 * A region element that plays for dur seconds: img and ref.
 */
abstract class TimedRegionElement : RegionElement() {
    /**
     * Required, so an img or ref without dur fails deserialization; "0" applies only when built in
     * code.
     */
    @field:Attribute(name = "dur", required = true)
    var dur: String = "0"

    /**
     * Removes every "s" and writes the result back into dur, so "10s" gives 10. Text that is not
     * an integer, such as "1.5s", throws NumberFormatException.
     */
    fun durationSec(): Int {
        // A second call finds no "s" left and parses dur as it stands, giving the same number.
        if (dur.contains("s")) {
            dur = dur.replace("s", "")
        }
        return dur.toInt()
    }
}
