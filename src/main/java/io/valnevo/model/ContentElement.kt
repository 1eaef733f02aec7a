package io.valnevo.model

/**
 * An element that points at a media file through its src attribute.
 */
interface ContentElement: IElement {
    fun getSrc(): String?
    fun setSrc(src: String?)
}
