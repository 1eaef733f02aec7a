/*
 * Maps the <head> element. All inline <meta> entries go into one list, alongside the single
 * optional <layout>, and unknown children are ignored.
 */
package io.valnevo.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "head", strict = false)
class Head {
    @field:ElementList(entry = "meta", inline = true, required = false)
    lateinit var metas: List<Meta>

    @field:Element(name = "layout", required = false)
    lateinit var layout: Layout
}
