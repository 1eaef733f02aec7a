/*
 * Returns a predicate that checks whether its argument occurs within begin.
 */
package io.valnevo.player

internal suspend fun ParContentMatcher(begin: String): suspend (String) -> Boolean =
    { it: String -> begin.contains(it) }
