/*
 * Holds the id accessors that ContentElement, and through it every media element, builds on.
 */
package io.valnevo.model;

/**
 * Common type for every item in the body, par and seq lists; the id may be null.
 */
public interface IElement {
    String getId();
    void setId(String id);
}
