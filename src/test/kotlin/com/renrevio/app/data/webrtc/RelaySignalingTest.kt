/*
 * Tests RelaySignaling, which connects this device as "A" to the WebSocket relay, against the
 * local relay and auth stubs. Before each test a user signs up and signs in, A is started, and a
 * plain OkHttp socket joins as device "B" with the same token. Both devices must be acknowledged
 * before any test runs. The tests then send raw sig messages from B, check what reaches A's
 * listeners, and check what B receives from A's send.
 */
package com.renrevio.app.data.webrtc

import com.renrevio.app.data.remote.dto.SignalDto
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AuthServer
import stubs.RelayServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Under Robolectric because RelaySignaling logs through android.util.Log.
@RunWith(RobolectricTestRunner::class)
class RelaySignalingTest {
    private val auth = AuthServer()
    private val relay = RelayServer(auth)
    private val client = createSupabaseClient(auth.url, "anon-key") {
        install(Auth) {
            sessionManager = MemorySessionManager()
            codeVerifierCache = MemoryCodeVerifierCache()
        }
    }
    /**
     * A separate cancellable scope for RelaySignaling, cancelled in stop() before the relay shuts
     * down.
     */
    private val scope = CoroutineScope(Job())
    private val payload = JsonObject(mapOf("sdp" to JsonPrimitive("v=0")))

    /** Device "B", a second device of the same user, on a plain WebSocket to the relay. */
    private val fromRelayToB = LinkedBlockingQueue<JsonObject>()
    /**
     * Assigned in signInAndConnect. Its listener fills fromRelayToB on OkHttp's reader thread,
     * hence the blocking queue.
     */
    private lateinit var deviceB: WebSocket

    @Before
    fun signInAndConnect() = runBlocking {
        System.setProperty("renrevio.relay.endpoint", relay.endpoint)
        // The stub confirms sign-up without opening a session, so a separate sign-in is needed to
        // get a token.
        client.auth.signUpWith(Email) { email = "owner@example.com"; password = "secret1" }
        client.auth.signInWith(Email) { email = "owner@example.com"; password = "secret1" }
        RelaySignaling.start(client, "A", scope)
        deviceB = OkHttpClient().newWebSocket(Request.Builder().url(relay.endpoint).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                fromRelayToB.put(Json.parseToJsonElement(text).jsonObject)
            }
        })
        // B says hello with A's current access token, so the relay files both sockets under the
        // same user.
        deviceB.send("""{"t":"hello","token":"${client.auth.currentAccessTokenOrNull()}","device":"B"}""")
        // B's ready must arrive within 5 seconds, or the !! fails the setup.
        assertEquals(JsonPrimitive("ready"), fromRelayToB.poll(5, TimeUnit.SECONDS)!!["t"])
        // A's own handshake completes separately, so setup also waits for it before any test
        // sends.
        waitUntil { RelaySignaling.isReady() }
    }

    @After
    fun stop() {
        RelaySignaling.stop()
        deviceB.close(1000, null)
        scope.cancel()
        relay.close()
        auth.close()
    }

    /**
     * Polls every 20 ms for up to 5 seconds and throws IllegalStateException on timeout.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Builds the sig JSON by hand so a test can leave out the session or payload. The payload goes
     * in as raw JSON, unquoted, which allows a non-object payload such as an array.
     */
    private fun sendFromB(session: String?, kind: String, payload: String?) {
        val fields = listOfNotNull(""""t":"sig"""", """"to":"A"""", """"kind":"$kind"""",
            session?.let { """"session":"$it"""" }, payload?.let { """"payload":$it""" })
        deviceB.send(fields.joinToString(",", "{", "}"))
    }

    @Test
    fun signalsTravelBothWaysAndEarlyOnesAreReplayed() {
        val live = LinkedBlockingQueue<SignalDto>()
        RelaySignaling.listen("s0") { live.put(it) }
        sendFromB("s1", "offer", payload.toString())
        sendFromB("s0", "ping", payload.toString())
        // Messages from one socket arrive in order, so once s0 is delivered, s1 has already
        // reached A, which had no listener for it then.
        live.poll(5, TimeUnit.SECONDS)!! // s1 arrived before this one, with no listener yet

        val replayed = mutableListOf<SignalDto>()
        // Registering late for s1 replays the buffered offer before listen returns, as the
        // immediate check below requires.
        RelaySignaling.listen("s1") { replayed += it }
        val userId = client.auth.currentUserOrNull()!!.id
        // The owner is the user id that the relay adds, since B's message carries none.
        assertEquals(listOf(SignalDto(0, userId, "s1", "B", "A", "offer", payload)), replayed)

        // B receives the answer with the relay's from and owner fields added.
        assertTrue(RelaySignaling.send("B", "s1", "answer", payload))
        val expected = mapOf("t" to "sig", "from" to "A", "owner" to userId, "session" to "s1", "kind" to "answer")
        assertEquals(JsonObject(expected.mapValues { JsonPrimitive(it.value) } + ("payload" to payload)),
            fromRelayToB.poll(5, TimeUnit.SECONDS))

        // After stop, isReady is false and send returns false rather than throwing.
        RelaySignaling.stop()
        assertFalse(RelaySignaling.isReady())
        assertFalse(RelaySignaling.send("B", "s1", "answer", payload))
    }

    @Test
    fun signalsWithoutSessionOrObjectPayloadAreDropped() {
        val received = LinkedBlockingQueue<SignalDto>()
        RelaySignaling.listen("s2") { received.put(it) }
        // Of these four, only the last has both a session and an object payload, so it must be the
        // first signal the listener receives.
        sendFromB(null, "offer", payload.toString())
        sendFromB("s2", "offer", null)
        sendFromB("s2", "offer", "[1]")
        sendFromB("s2", "last", payload.toString())
        assertEquals("last", received.poll(5, TimeUnit.SECONDS)!!.kind)
    }
}
