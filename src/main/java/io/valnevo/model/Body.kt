/*
 * Maps the SMIL <body> element. Its direct children may only be par or seq entries, which are
 * collected into one list in document order.
 */
package io.valnevo.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(name = "body", strict = false)
class Body {
    @field:ElementListUnion(
        ElementList(entry = "par", inline = true, required = false, type = Par::class),
        ElementList(entry = "seq", inline = true, required = false, type = Seq::class))
    var elements: List<IElement> = ArrayList()
}
