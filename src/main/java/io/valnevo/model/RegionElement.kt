/*
 * Keeps the three attributes in private fields that Simple XML fills directly, and exposes them
 * through the Java interface accessors. All three are optional, so an absent attribute stays null.
 * The subclasses supply the @Root element names, and TimedRegionElement adds dur.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute

/**
 * The attributes that img, video and ref share: the id, the region to play in and the media src.
 */
abstract class RegionElement : RegionContentElement {
    @field:Attribute(name = "id", required = false)
    private var id: String? = null

    @field:Attribute(name = "region", required = false)
    private var region: String? = null

    @field:Attribute(name = "src", required = false)
    private var src: String? = null

    override fun getId(): String? {
        return id
    }

    override fun getRegion(): String? {
        return region
    }

    override fun getSrc(): String? {
        return src
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun setRegion(region: String?) {
        this.region = region
    }

    override fun setSrc(src: String?) {
        this.src = src
    }
}
