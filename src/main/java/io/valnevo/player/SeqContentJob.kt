package io.valnevo.player

import io.valnevo.model.Seq
import io.valnevo.player.view.LayoutImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import timber.log.Timber

suspend fun seqContentJob(scope: CoroutineScope,
                            seq: Seq,
                            activity: KioskActivity,
                            layout: LayoutImpl,
                            stateFlow: MutableStateFlow<String>){
    // -1 means the sequence repeats until the scope is cancelled
    var repeatCount = when (seq.repeatCount){
        "indefinite" -> -1
        null -> 1
        else -> seq.repeatCount?.toInt()
    }
    // Stops once the count reaches 0; an indefinite sequence (-1) never reaches 0, so only
    // cancelling the scope ends it. A sequence with no elements has nothing to repeat.
    while(repeatCount != 0 && scope.isActive && !seq.elements.isNullOrEmpty()) {
        Timber.d("Successful Start Ser $seq")
            seq.elements?.let {
                for(elem in it){
                    activity.processPlaylist(scope, elem, layout,stateFlow)
                }
            }
        Timber.d("Successful End Ser $seq")
        if (repeatCount != -1 && repeatCount != null) repeatCount--
    }
    // The id is published only after every repeat finishes, or after the loop exits on
    // cancellation.
    seq.id?.let {
        Timber.d("Successful send mutableState $seq $it}")
        stateFlow.value = it
    }
}
