/*
 * Keeps playback of shared screen regions in step with other devices in a sync group, over a
 * Socket.IO-style websocket. updateSyncMeta resets all state, takes the first Meta that has a sync
 * server URL, records which regions sync, and starts a loop that gets a session id over HTTP
 * polling and then holds a websocket open, reconnecting after it ends or fails. Within a session,
 * one coroutine reads set_value broadcasts into the per-region maps, and another sends the
 * handshake, the pings and every frame emitted to the send flow. Players call addHandleJobSync to
 * announce what they start and needPlay to decide whether to play.
 */
package io.valnevo.network

import android.content.Context
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.util.collections.ConcurrentSet
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import io.valnevo.model.Meta
import io.valnevo.model.Region
import io.valnevo.model.RegionContentElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SyncNetworkManager(
    context: Context,
) {

    private var syncMeta: SyncMeta? = null

    /**
     * No replay and no buffer: emit returns at once, dropping the frame, when no session is
     * collecting, and otherwise suspends until the sender takes it.
     */
    private val _sendSharedFlow = MutableSharedFlow<String>()
    val sendSharedFlow = _sendSharedFlow.asSharedFlow()

    private val _recvSharedFlow = MutableSharedFlow<String>()
    private val recvSharedFlow = _recvSharedFlow.asSharedFlow()

    private val client = HttpClient {}

    val socketsClient = HttpClient {
        install(WebSockets)
    }

    /**
     * Region name to the url and Job this device started there; the job is cancelled when another
     * device's value for that region arrives.
     */
    private var regionsToJob = ConcurrentHashMap<String, JobUrl>()
    /**
     * Latest set_value seen per region; an entry is removed when this device requests a new value,
     * so needPlay allows playback until the reply arrives.
     */
    private var regionsToContent = ConcurrentHashMap<String, SetValue>()
    /**
     * Names of regions whose sync flag parses as "true", ignoring case; replaced on every
     * updateSyncMeta.
     */
    private var regionsSync: MutableSet<String> = ConcurrentSet()

    /**
     * The slice runs from the first "{" to the first "}", so the config must hold no nested
     * object; a body without braces throws, and the retry loop in updateSyncMeta catches it.
     */
    private suspend fun getSid(url: String): SyncConfig {
        val response = client.get(getSyncServer(url))
        val responseBody = response.body<String>()
        val json = Json { ignoreUnknownKeys = true }

        // the polling handshake wraps the JSON config in transport framing
        val responseJSON =
            responseBody.substring(responseBody.indexOf("{"), responseBody.indexOf("}") + 1)
        return json.decodeFromString(SyncConfig.serializer(), responseJSON)
    }

    private var jobWebSocket: Job? = null

    fun updateSyncMeta(scope: CoroutineScope, metas: List<Meta>, regions: List<Region>) {

        // Cancels the previous socket loop before new settings are read, so two sessions do not
        // share the maps.
        clear()

        syncMeta = getSyncMeta(metas)
        regionsSync = regions.filter {
            it.sync.toBoolean()
        }.mapNotNull {
            it.name
        }.toSortedSet()

        // Without sync settings the state stays cleared and no socket is opened.
        if (syncMeta == null) return

        jobWebSocket = scope.launch {

            // A session that ends normally reconnects at once with a new sid; a failure waits 5 s
            // first. Cancellation also lands in the catch, but delay then throws again and ends
            // the loop.
            while (true) {
                try {
                    val syncUrl = syncMeta!!.syncServerUrl
                    // Only the host and port are kept for the websocket URL; the scheme and path
                    // of the configured URL are not used there.
                    val serverUrl = syncUrl.encodedAuthority!!
                    val syncConfig = getSid(syncUrl.toString())
                    Timber.d("revice getSid $syncConfig")
                    webSocketClient(
                        url = getSyncSocketServer(
                            serverUrl,
                            syncConfig.sid
                        ),
                        deviceUid = "YOUR_SYNC_DEVICE_UID",
                        groupName = syncMeta!!.syncGroupName,
                        deviceIdentification = syncMeta!!.syncDeviceId,
                        pingInterval = syncConfig.pingInterval
                    )
                } catch (e: Exception) {
                    delay(5000)
                    Timber.e("jobWebSocket", e)
                }
            }
        }
    }

    private fun clear() {
        // Cancel does not wait, so the old session may still be closing when the new one starts.
        jobWebSocket?.cancel()
        regionsToJob.clear()
        regionsToContent.clear()
        regionsSync.clear()
    }

    private suspend fun webSocketClient(
        url: String,
        deviceUid: String,
        groupName: String,
        deviceIdentification: String,
        pingInterval: Int,
    ) {
        // The session lasts as long as the sender; once it finishes, the reader is cancelled and
        // awaited before the block returns and the socket closes.
        socketsClient.webSocket(url) {
            val receiveJob = launch { outputMessages() }
            val sendJob = launch {
                inputMessages(
                    deviceUid = deviceUid,
                    groupName = groupName,
                    deviceIdentification = deviceIdentification,
                    pingInterval = pingInterval
                )
            }

            sendJob.join()
            receiveJob.cancelAndJoin()
        }
    }

    suspend fun DefaultClientWebSocketSession.outputMessages() {
        // Every text frame goes to the receive flow, and set_value frames also update the
        // per-region maps.
        syncMeta ?: return
        for (message in incoming) {
            message as? Frame.Text ?: continue
            val messageGet = message.readText()
            _recvSharedFlow.emit(messageGet)
            if (messageGet.contains("set_value")) {
                val r = messageGet.substring(
                    messageGet.indexOf("["),
                    messageGet.indexOf("]") + 1
                )
                val json = Json { ignoreUnknownKeys = true }
                json.decodeFromString(ListSerializer(String.serializer()), r)
                    .let { list ->
                        // value is "region|url"
                        val setVal = list[3].split("|").run {
                            SetValue(
                                groupName = list[1],
                                deviceId = list[2],
                                region = this.first(),
                                url = this.last()
                            )
                        }
                        regionsToContent[setVal.region] = setVal
                        // An echo of this device's own value leaves its job running; any other
                        // device's value wins the region.
                        if (setVal.deviceId != syncMeta!!.syncDeviceId) {
                            regionsToJob[setVal.region]?.job?.cancel()
                        }
                    }
            }
        }
    }

    suspend fun DefaultClientWebSocketSession.inputMessages(
        deviceUid: String,
        groupName: String,
        deviceIdentification: String,
        pingInterval: Int,
    ) {
        suspend fun internalSend(
            frame: String,
            delay: Long = 50,
        ) {
            try {
                send(frame)
            } catch (e: Exception) {
                Timber.e("internalSend = $frame", e)
                // Rethrowing ends the sender, which ends the whole session and lets the loop
                // reconnect.
                throw e
            }
            // Paces frames: 50 ms by default, and pingInterval milliseconds between keep-alive
            // pings. It suspends, so the thread stays free and cancellation ends the wait.
            delay(delay)
        }

        // transport upgrade handshake, then join the sync group
        internalSend(
            "2probe",
        )

        internalSend(
            "5",
        )

        internalSend(
            "42[\"join_group\",{\"deviceUid\":\"$deviceUid\",\"groupName\":\"$groupName\",\"deviceIdentification\":\"$deviceIdentification\"}]",
        )

        internalSend("2")

        // keep-alive pings
        launch {
            // Runs as a child of the session, so it stops when the session closes.
            while (true) {
                internalSend(
                    "2",
                    delay = pingInterval.toLong()
                )
            }
        }

        // Never returns by itself; it forwards each queued frame with the default 50 ms gap.
        sendSharedFlow.collect { internalSend(it) }
    }

    /**
     * Example: a synced region "main" last set by another device to a.mp4 gives false for src
     * b.mp4 and true for src a.mp4. No region, no settings, an unsynced region or no recorded
     * value all give true.
     */
    fun needPlay(rcElement: RegionContentElement): Boolean {

        return rcElement.region?.let { region ->
            if ((syncMeta == null) || (region !in regionsSync)) true
            else {
                val setVal = regionsToContent[region] ?: return true
                return@let ((setVal.deviceId == syncMeta!!.syncDeviceId) || (setVal.url == rcElement.src))
            }

        } ?: true
    }

    suspend fun addHandleJobSync(rcElement: RegionContentElement, job: Job) {
        if ((rcElement.region == null) || (syncMeta == null) || (rcElement.region !in regionsSync)) return

        val region = rcElement.region!!
        // A synced region must have a src here; a null one throws.
        val url = rcElement.src!!

        Timber.d("addHandleJobSync $region $url")

        val message =
            "42[\"request_set_value\",{\"groupName\":\"${syncMeta!!.syncGroupName}\",\"key\":\"${syncMeta!!.syncDeviceId}\",\"value\":\"$region" +
                    "|$url\"}]"

        // May suspend until the live session's sender takes the frame; with no session the frame
        // is lost.
        _sendSharedFlow.emit(message)

        regionsToJob[region] = JobUrl(url, job)
        regionsToContent.remove(region)
    }

    data class SyncMeta(
        val syncServerUrl: Uri,
        val syncGroupName: String,
        val syncGroupIds: String,
        val syncDeviceId: String,
    )

    /**
     * Group name and ids must be present when a URL is. The device id is a new random UUID on
     * every call, so this device gets a new identity each time the settings are updated.
     */
    private fun getSyncMeta(metas: List<Meta>): SyncMeta? {
        return metas
            .filter { it.syncServerUrl.isNullOrEmpty().not() }
            .firstOrNull()
            ?.run {
                SyncMeta(
                    syncServerUrl = Uri.parse(this.syncServerUrl!!),
                    syncGroupName = this.syncGroupName!!,
                    syncGroupIds = this.syncGroupIds!!,
                    syncDeviceId = UUID.randomUUID().toString()
                )
            }
    }

    private fun getSyncServer(url: String): String {
        return "$url/socket.io/?transport=polling"
    }

    private fun getSyncSocketServer(url: String, sid: String): String {
        return "wss://$url/socket.io/?transport=websocket&sid=$sid"
    }

    data class SetValue(
        val groupName: String,
        val deviceId: String,
        val region: String,
        val url: String,
    )

    data class JobUrl(
        val url: String,
        val job: Job,
    )

    /**
     * Decoded from the polling handshake JSON; pingInterval sets the wait between keep-alive
     * pings.
     */
    @Serializable
    data class SyncConfig(
        val sid: String,
        val pingInterval: Int,
        val pingTimeout: Int
    )
}
