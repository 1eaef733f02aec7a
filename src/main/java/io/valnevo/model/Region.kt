/*
 * Maps a <region> rectangle. Top, left, width and height are required attributes kept as raw
 * strings, with no numeric parsing here. The "0" and "false" defaults matter only when the class
 * is built without parsing or when an optional attribute is absent.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "region", strict = false)
class Region(

    @field:Attribute(name = "regionName", required = false)
    var name: String? = null,

    @field:Attribute(name = "top", required = true)
    var top: String = "0",

    @field:Attribute(name = "left", required = true)
    var left: String = "0",

    @field:Attribute(name = "width", required = true)
    var width: String = "0",

    @field:Attribute(name = "height", required = true)
    var height: String = "0",

    @field:Attribute(name = "sync", required = false)
    var sync: String = "false"
) {
    /**
     * Omits sync from the logged text.
     */
    override fun toString(): String {
        return ("Region" +
                " name=" + this.name +
                " top=" + this.top +
                " left=" + this.left +
                " width=" + this.width +
                " height=" + this.height)
    }
}
