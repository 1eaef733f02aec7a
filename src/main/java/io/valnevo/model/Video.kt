package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "video", strict = false)
class Video(

): RegionContentElement {
    @field:Attribute(name = "id", required = false)
    private var id: String? = null

    @field:Attribute(name = "region", required = false)
    private var region: String? = null

    @field:Attribute(name = "src", required = false)
    private var src: String? = null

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

    override fun toString(): String {
        return "Video" + " id=" + this.id +
                " region=" + this.region + " src=" + this.src
    }
}
