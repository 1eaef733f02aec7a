/*
 * Simple XML fills width and height from the root-layout attributes, and both must be present. The
 * extension functions in Extensions.kt divide region sizes by these values.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * The size in pixels of the whole layout that the regions are placed in.
 */
@Root(name = "root-layout", strict = false)
class RootLayout {
    @field:Attribute(name = "width", required = true)
    var width: Int = 0

    @field:Attribute(name = "height", required = true)
    var height: Int = 0

    override fun toString(): String {
        return "RootLayout width=" + this.width + " height=" + this.height
    }
}
