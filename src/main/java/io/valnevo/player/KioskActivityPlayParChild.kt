/*
 * A suspend extension on KioskActivity that forwards one element, with the caller's scope, layout
 * and shared state flow, to processPlaylist. It returns when that call returns.
 */
package io.valnevo.player

import io.valnevo.model.IElement
import io.valnevo.player.view.LayoutImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Passes every argument straight to processPlaylist and adds no behaviour of its own.
 */
internal suspend fun KioskActivity.playParChild(
    scope: CoroutineScope,
    element: IElement,
    layout: LayoutImpl,
    stateFlow: MutableStateFlow<String>,
) {
    processPlaylist(scope, element, layout, stateFlow)
}
