package io.valnevo.model

/**
 * A content element that also carries the name of the region it plays in.
 */
interface RegionContentElement: ContentElement {
    fun getRegion(): String?
    fun setRegion(region: String?)
}
