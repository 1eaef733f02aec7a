/*
 * Maps a <par> container with optional timing attributes and nested children. Because Par and Seq
 * may contain each other, the parsed tree can nest to any depth. Media leaves are typed by their
 * tag name.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(name = "par", strict = false)
class Par(

) : IElement {

    @field:Attribute(name = "id", required = false)
    private var id: String? = null

    @field:Attribute(name = "begin", required = false)
    var begin: String? = null

    @field:Attribute(name = "end", required = false)
    var end: String? = null

    @field:Attribute(name = "repeatCount", required = false)
    var repeatCount: String? = null


    /**
     * Each entry name selects the class built for that child tag, so par becomes Par and ref
     * becomes Web. Children keep their document order.
     */
    @field:ElementListUnion(
        ElementList(entry = "par", inline = true, required = false, type = Par::class),
        ElementList(entry = "seq", inline = true, required = false, type = Seq::class),
        ElementList(entry = "prefetch", inline = true, required = false, type = Prefetch::class),
        ElementList(entry = "video", inline = true, required = false, type = Video::class),
        ElementList(entry = "img", inline = true, required = false, type = Image::class),
        ElementList(entry = "ref", inline = true, required = false, type = Web::class))
    /**
     * Stays null, rather than empty, when the tag has none of the listed children.
     */
    var elements: List<IElement>? = null

    /**
     * The id field is private, so these IElement accessors are the only way to read or change it.
     */
    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    /**
     * With no children, elements?.size yields null and the text shows elements.size=null.
     */
    override fun toString(): String {
        return ("Par" +
                " id=" + this.id +
                " repeatCount=" + this.repeatCount +
                " begin=" + this.begin +
                " end=" + this.end + "  elements.size=" + this.elements?.size)
    }

}
