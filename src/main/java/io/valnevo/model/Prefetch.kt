/*
 * Simple XML fills the optional id and src attributes of a prefetch element into private fields,
 * and the ContentElement accessors expose them. Attributes it does not know are skipped because
 * strict is false.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * Content to download ahead of playback. Two prefetch elements with the same src are equal.
 */
@Root(name = "prefetch", strict = false)
class Prefetch(

): ContentElement {
    @field:Attribute(name = "id", required = false)
    private var id: String? = null

    @field:Attribute(name = "src", required = false)
    private var src: String? = null

    override fun getId(): String? {
        return id
    }

    override fun getSrc(): String? {
        return src
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun setSrc(src: String?) {
        this.src = src
    }

    override fun equals(other: Any?): Boolean {
        // The id is ignored, so prefetches with different ids but one src count as one entry in a
        // set, and two with a null src are equal too.
        return other is Prefetch && other.src == src
    }

    override fun hashCode(): Int {
        // A null src hashes to 0 through Kotlin's Any?.hashCode, which matches equals for null.
        return src.hashCode()
    }

    override fun toString(): String {
        return "Prefetch" + " id=" + this.id + " src=" + this.src
    }
}
