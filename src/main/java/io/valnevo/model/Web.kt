/*
 * Binds the ref element to a timed region element, so a ref needs dur, and toString shows it.
 */
package io.valnevo.model

import org.simpleframework.xml.Root

@Root(name = "ref", strict = false)
class Web(

): TimedRegionElement() {
    override fun toString(): String {
        return "Web" + " id=" + this.id +
                " region=" + this.region +
                " dur=" + this.dur + " src=" + this.src
    }
}
