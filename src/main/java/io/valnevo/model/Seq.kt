/*
 * Maps a <seq> container. It shares Par's attributes and child-tag mapping and adds an optional
 * dur, with every attribute stored as an unparsed string.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(name = "seq", strict = false)
class Seq(

) : IElement {

    @field:Attribute(name = "id", required = false)
    private var id: String? = null

    @field:Attribute(name = "begin", required = false)
    var begin: String? = null

    @field:Attribute(name = "end", required = false)
    var end: String? = null

    @field:Attribute(name = "repeatCount", required = false)
    var repeatCount: String? = null

    @field:Attribute(name = "dur", required = false)
    var dur: String? = null

    /**
     * Uses the same tag-to-class table as Par, so a Seq may hold Par, Seq, Prefetch, Video, Image
     * or Web children in document order.
     */
    @field:ElementListUnion(
        ElementList(entry = "par", inline = true, required = false, type = Par::class),
        ElementList(entry = "seq", inline = true, required = false, type = Seq::class),
        ElementList(entry = "prefetch", inline = true, required = false, type = Prefetch::class),
        ElementList(entry = "video", inline = true, required = false, type = Video::class),
        ElementList(entry = "img", inline = true, required = false, type = Image::class),
        ElementList(entry = "ref", inline = true, required = false, type = Web::class))
    /**
     * Null when the tag has none of the listed children, so callers need a null check before
     * iterating.
     */
    var elements: List<IElement>? = null

    /**
     * The id field is private, so the IElement accessors are its only way in or out.
     */
    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    /**
     * Prints elements.size=null when there are no children.
     */
    override fun toString(): String {
        return ("Seq" +
                " id=" + this.id +
                " repeatCount=" + this.repeatCount +
                " begin=" + this.begin +
                " end=" + this.end +
                " dur=" + this.dur + " elements.size=" + this.elements?.size
                )
    }
}
