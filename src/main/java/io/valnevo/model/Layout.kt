/*
 * Maps <layout> to its inline <region> entries and one <root-layout>. Unknown children are skipped
 * because strict is false.
 */
package io.valnevo.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "layout", strict = false)
class Layout {
    @field:ElementList(entry = "region", inline = true, required = false)
    lateinit var regions: List<Region>

    @field:Element(name = "root-layout", required = false)
    lateinit var rootLayout: RootLayout

    /**
     * Reads both lateinit properties, so it throws if parsing never set either of them.
     */
    override fun toString(): String {
        return (
                "Rootlayout" +
                        "  rootlayout=" + this.rootLayout +
                        " regions.size=" + this.regions.size)
    }
}
