/*
 * Parses a <smil> document only for its inline <prefetch> entries and skips every other child
 * because strict is false. The list is null when none exist.
 */
package io.valnevo.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(name = "smil", strict = false)
class SmilCacheContent {
    @field:ElementListUnion(
            ElementList(entry = "prefetch", inline = true, required = false, type = Prefetch::class))
    var elements: List<ContentElement>? = null
}
