/*
 * Binds the video element to RegionElement's id, region and src. Unlike Web, it has no dur.
 */
package io.valnevo.model

import org.simpleframework.xml.Root

@Root(name = "video", strict = false)
class Video(

): RegionElement() {
    override fun toString(): String {
        return "Video" + " id=" + this.id +
                " region=" + this.region + " src=" + this.src
    }
}
