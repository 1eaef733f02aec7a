/*
 * Adds a read-write region name to ContentElement; RegionElement implements both.
 */
package io.valnevo.model;

/**
 * A content element that also carries the name of the region it plays in.
 */
public interface RegionContentElement extends ContentElement {
    String getRegion();
    void setRegion(String region);
}
