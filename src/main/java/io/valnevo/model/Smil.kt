/*
 * Root of a parsed SMIL document, holding the <head> and <body>. Both are lateinit, so reading one
 * that the XML lacked throws.
 */
package io.valnevo.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "smil", strict = false)
class Smil {
    @field:Element(name = "head", required = false)
    lateinit var header: Head

    @field:Element(name = "body", required = false)
    lateinit var body: Body
}
