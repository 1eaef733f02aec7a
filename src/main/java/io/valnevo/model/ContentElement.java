/*
 * Adds a read-write media src to IElement; Prefetch and RegionElement implement it.
 */
package io.valnevo.model;

/**
 * An element that points at a media file through its src attribute.
 */
public interface ContentElement extends IElement {
    String getSrc();
    void setSrc(String src);
}
