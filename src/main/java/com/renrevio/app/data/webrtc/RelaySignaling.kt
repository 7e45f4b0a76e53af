package com.renrevio.app.data.webrtc

import android.util.Log
import com.renrevio.app.data.remote.dto.SignalDto
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Signaling over a relay WebSocket. [kind] and [payload] of a signal are
 * passed through as-is.
 *
 * Singleton: one relay connection per process, shared by all sessions.
 * [listen] is keyed by session id and parks signals that arrive before anyone
 * is listening yet, replaying them once a listener for that session appears.
 *
 * The endpoint is compiled in; the JVM system property `renrevio.relay.endpoint` points it at
 * another relay. Leave it blank to disable the relay entirely.
 */
object RelaySignaling {
    private const val TAG = "RelaySignaling"
    private const val DEFAULT_ENDPOINT = "wss://relay-host.example/ws"
    private val endpoint: String get() = System.getProperty("renrevio.relay.endpoint", DEFAULT_ENDPOINT)

    /** Cap on how many not-yet-listened-for signals to park, and how long to
     * keep one. */
    private const val PENDING_MAX = 200
    private const val PENDING_MAX_AGE_MS = 10_000L

    private val http = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // no read timeout
        .connectTimeout(8, TimeUnit.SECONDS)
        .build()

    @Volatile private var socket: WebSocket? = null
    @Volatile private var ready = false
    @Volatile private var deviceId: String? = null
    private var job: Job? = null

    private class Listener(val sessionId: String, val deliver: (SignalDto) -> Unit)
    private val listeners = ConcurrentHashMap<Any, Listener>()
    private class Early(val sessionId: String, val at: Long, val dto: SignalDto)
    private val early = ArrayDeque<Early>()

    fun isReady(): Boolean = ready

    /**
     * Start the relay connection for [device]. Reconnects with backoff on its
     * own when the connection drops. Auth uses the supabase client's current
     * session token.
     */
    @Synchronized
    fun start(client: SupabaseClient, device: String, scope: CoroutineScope) {
        if (endpoint.isBlank()) return // relay disabled
        if (deviceId == device && job?.isActive == true) return
        stop()
        deviceId = device
        job = scope.launch(Dispatchers.IO) {
            var backoffMs = 1_000L
            // Exits once stop() clears deviceId or start() switches to another device, so an old
            // loop never reconnects for a stale device.
            while (isActive && deviceId == device) {
                val token = client.auth.currentSessionOrNull()?.accessToken
                if (token == null) {
                    // Not signed in (yet) -- keep retrying rather than give up.
                    delay(2_000)
                    continue
                }
                val closed = CompletableDeferred<Unit>()
                var connected = false
                val ws = http.newWebSocket(
                    Request.Builder().url(endpoint).build(),
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            val hello = buildJsonObject {
                                put("t", JsonPrimitive("hello"))
                                // The token is re-read on every reconnect, so a refreshed session
                                // token is picked up on the next attempt.
                                put("token", JsonPrimitive(token))
                                put("device", JsonPrimitive(device))
                            }
                            webSocket.send(hello.toString())
                        }
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val obj = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                            when (obj["t"]?.jsonPrimitive?.contentOrNull) {
                                "ready" -> { ready = true; connected = true; Log.i(TAG, "relay connected") }
                                "sig" -> onSignal(obj, device)
                            }
                        }
                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            Log.i(TAG, "relay closed: $code $reason")
                            // Completing from both onClosed and onFailure means the loop always
                            // resumes, whichever way the socket ends.
                            closed.complete(Unit)
                        }
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            Log.i(TAG, "relay unavailable: ${t.message}")
                            closed.complete(Unit)
                        }
                    },
                )
                socket = ws
                closed.await()
                ready = false
                socket = null
                // Backoff resets only after an attempt that reached "ready". Failed attempts wait
                // 1s, 2s, 4s, 8s, 16s, then 30s each.
                if (connected) backoffMs = 1_000
                delay(backoffMs)
                backoffMs = (backoffMs * 2).coerceAtMost(30_000)
            }
        }
    }

    @Synchronized
    fun stop() {
        // Cleared first so the reconnect loop's condition fails even if it is between attempts.
        deviceId = null
        job?.cancel(); job = null
        ready = false
        socket?.close(1000, "stopped"); socket = null
    }

    /** Send one negotiation signal. Returns false if the relay is not currently
     * connected. */
    fun send(to: String, sessionId: String, kind: String, payload: JsonElement): Boolean {
        // False both before the server's "ready" reply and after any close, so signals are never
        // sent on a socket that has not finished its hello.
        val ws = socket            // capture ONCE: another thread can null this out mid-flight
        if (ws == null || !ready) return false
        val msg = buildJsonObject {
            put("t", JsonPrimitive("sig"))
            put("to", JsonPrimitive(to))
            put("session", JsonPrimitive(sessionId))
            put("kind", JsonPrimitive(kind))
            put("payload", payload)
        }
        return ws.send(msg.toString())
    }

    /**
     * Subscribe to signals for [sessionId]. Any signals that already arrived
     * before this call are delivered immediately. Returns an unsubscribe
     * handle.
     */
    fun listen(sessionId: String, deliver: (SignalDto) -> Unit): () -> Unit {
        // Identity key, so one session can have several listeners, and each handle removes only
        // its own.
        val token = Any()
        // Registered under the same lock as onSignal's check-and-park, so a signal is either
        // parked before this drain or delivered to this listener.
        val replay = synchronized(early) {
            listeners[token] = Listener(sessionId, deliver)
            pruneEarly()
            val hits = early.filter { it.sessionId == sessionId }
            early.removeAll(hits.toSet())
            hits
        }
        // Replayed outside the lock, so a slow callback never blocks onSignal from parking.
        replay.forEach { deliver(it.dto) }
        return { listeners.remove(token) }
    }

    private fun onSignal(msg: JsonObject, self: String) {
        // Signals lacking an object payload, a session, a "from" or a "kind" are dropped without
        // notice.
        val payload = msg["payload"] as? JsonObject ?: return
        val sessionId = msg["session"]?.jsonPrimitive?.contentOrNull ?: return
        val dto = SignalDto(
            id = 0L,
            ownerId = msg["owner"]?.jsonPrimitive?.contentOrNull ?: "",
            sessionId = sessionId,
            // "from" is the device that sent this signal.
            senderDevice = msg["from"]?.jsonPrimitive?.contentOrNull ?: return,
            recipientDevice = self,
            kind = msg["kind"]?.jsonPrimitive?.contentOrNull ?: return,
            payload = payload,
        )
        // Every listener for the session gets the signal. It is parked only when there are none.
        val targets = synchronized(early) {
            val found = listeners.values.filter { it.sessionId == sessionId }
            if (found.isEmpty()) {
                pruneEarly()
                // When full, the oldest parked signal is evicted, after expired ones are pruned.
                if (early.size >= PENDING_MAX) early.removeFirst()
                early.addLast(Early(sessionId, System.currentTimeMillis(), dto))
            }
            found
        }
        targets.forEach { it.deliver(dto) }
    }

    private fun pruneEarly() {
        val cutoff = System.currentTimeMillis() - PENDING_MAX_AGE_MS
        // Entries are appended in arrival order, so pruning can stop at the first one inside the
        // 10s window.
        while (early.isNotEmpty() && early.first().at < cutoff) early.removeFirst()
    }
}
