package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "ref", strict = false)
class Web(

): RegionContentElement {
    @field:Attribute(name = "id", required = false)
    private var id: String? = null

    @field:Attribute(name = "region", required = false)
    private var region: String? = null

    @field:Attribute(name = "src", required = false)
    private var src: String? = null

    /**
     * Required, so a ref without dur fails deserialization; "0" applies only when built in code.
     */
    @field:Attribute(name = "dur", required = true)
    var dur: String = "0"
    
    override fun getId(): String? {
        return id
    }

    override fun getRegion(): String? {
        return region
    }

    override fun getSrc(): String? {
        return src
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun setRegion(region: String?) {
        this.region = region
    }

    override fun setSrc(src: String?) {
        this.src = src
    }

    /**
     * Removes every "s" and writes the result back into dur, so "10s" gives 10. Text that is not
     * an integer, such as "1.5s", throws NumberFormatException.
     */
    fun durationSec(): Int {
        if (dur.contains("s")) {
            dur = dur.replace("s", "")
        }
        return dur.toInt()
    }

    override fun toString(): String {
        return "Web" + " id=" + this.id +
                " region=" + this.region +
                " dur=" + this.dur + " src=" + this.src
    }
}
