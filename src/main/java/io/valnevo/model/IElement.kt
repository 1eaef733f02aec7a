package io.valnevo.model

/**
 * Common type for every item in the body, par and seq lists; the id may be null.
 */
interface IElement {
    fun getId(): String?
    fun setId(id: String?)
}
