/*
 * Starts one child coroutine in the receiver scope for each content URL, so all fetches run
 * concurrently.
 */
package io.valnevo.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchContentUrls(
    contentUrls: HashSet<String>,
    service: KioskService
) {
    // Returns without waiting, and the enclosing scope awaits the children.
    contentUrls.forEach { contentUrl: String ->
        launch {
            service.nm.getContent(contentUrl)
        }
    }
}
