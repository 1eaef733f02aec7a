/*
 * Holds the current Smil, null until set, in a StateFlow; readers take smil and collectors follow
 * currentSmil.
 */
package io.valnevo.player

import io.valnevo.model.Smil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the SMIL that plays now; setting smil publishes it to every collector of currentSmil.
 */
class SmilProvider {
    private val _currentSmil = MutableStateFlow<Smil?>(null)
    val currentSmil: StateFlow<Smil?> = _currentSmil.asStateFlow()

    var smil: Smil?
        get() = _currentSmil.value
        set(value) {
            // A value equal to the current one is dropped and not emitted again.
            _currentSmil.value = value
        }
}
