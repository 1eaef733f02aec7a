/*
 * Runs the global SMIL player: each non-null SMIL from the activity's provider cancels the running
 * playback job and starts a new one. A new playback builds a root layout on the shared content
 * view group, forces landscape and hands that layout to the playlist renderer. It then updates
 * sync metadata, sets the restart sleep time and plays the body. The job and layout live in Ref
 * holders, so the latest job stays visible outside this block.
 */
package io.valnevo.player

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import io.valnevo.player.view.LayoutImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import timber.log.Timber

class GlobalSmilPlayerBlock(private val activity: KioskActivity , private val job: Ref.ObjectRef<Job?> , private val contentLayout: Ref.ObjectRef<ViewGroup> ,private val mutableState: MutableStateFlow<String>) {

    /**
     * This is an extension invoke, so a caller runs it as block() inside a CoroutineScope, and the
     * handler logs uncaught failures of the outer coroutine.
     */
    operator fun CoroutineScope.invoke() {
        launch(CoroutineName("Global Smil Player") + CoroutineExceptionHandler() { _, exception ->
            Timber.e(exception, "Global Smil Player coroutine died")
        }) { supervisorScope {
            // Null values are filtered out, so playback starts only once a SMIL exists.
            activity.smilProvider.currentSmil.filterNotNull().map { newSmil ->
                Timber.d("Player received new SMIL data")


                // The previous playback is cancelled first, so it stops before the new one takes
                // over the renderer and layout.
                job.element?.cancel()

                // Launched in the outer coroutine's supervisor scope, so the map step returns at
                // once, a failed playback goes to its own handler and later SMIL updates keep
                // flowing.
                job.element =
                    launch(CoroutineExceptionHandler() { _, exception ->
                        Timber.e(exception, "Smil playback coroutine died")
                    }) {
                        val rootLayoutImpl = LayoutImpl(contentLayout.element, newSmil.header)

                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                        val playlistRenderer = activity.playlistRenderer
                        playlistRenderer.setRootLayoutImpl(rootLayoutImpl)

                        Timber.d("Start new SMIL playback")

                        // Start SMIL synchronization
                        activity.syncNetworkManager.updateSyncMeta(
                            this,
                            newSmil.header.metas,
                            newSmil.header.layout.regions
                        )


                        // play global smil file
                        activity.SLEEP_TIME = getRestart(newSmil.header.metas)
                        // Only the first body element is played. first() throws on an empty body,
                        // which fails only this playback job.
                        activity.processPlaylist(this@launch, newSmil.body.elements.first(), rootLayoutImpl , mutableState)


                    }
            }.onEach {
                Timber.d("testtest Successful Content Restart BLAAAAA")
            }.collect(RestartLogger)
        } }
    }
}
