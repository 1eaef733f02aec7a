/*
 * Models an <img> entry. All of its attributes come from TimedRegionElement, and toString only
 * formats them for logging.
 */
package io.valnevo.model

import org.simpleframework.xml.Root

@Root(name = "img", strict = false)
class Image(

): TimedRegionElement() {
    override fun toString(): String {
        return "Image" + " id=" + this.id +
                " region=" + this.region +
                " dur=" + this.dur + " src=" + this.src
    }
}
