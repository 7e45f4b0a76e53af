// Stand-in for the signaling relay (wss://relay-host.example/ws), on 127.0.0.1 at /ws: answers
// {"t":"hello"} whose token the Auth stand-in issued with {"t":"ready"}, and forwards each
// {"t":"sig"} to the device named in "to", with "from" (the sender's device) and "owner" (the
// sender's user id) added.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps each socket's device and owner in a map that a valid hello fills and a close or failure
 * empties. Text that is not a JSON object, and any "sig" from a socket that has not said hello,
 * are dropped. A "to" that names no connected device sends nothing, and one held by several
 * sockets reaches each of them.
 */
class RelayServer(private val auth: AuthServer) : Dispatcher() {
    private class Peer(val device: String, val owner: String)

    private val peers = ConcurrentHashMap<WebSocket, Peer>()

    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The endpoint to put in the `renrevio.relay.endpoint` property. */
    val endpoint = "ws://127.0.0.1:${server.port}/ws"

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            fun field(name: String) = msg[name]?.jsonPrimitive?.contentOrNull
            when (field("t")) {
                "hello" -> {
                    val owner = field("token")?.let(auth::userIdFor)
                    val device = field("device")
                    if (owner == null || device == null) {
                        webSocket.close(1008, "unauthorized")
                    } else {
                        peers[webSocket] = Peer(device, owner)
                        webSocket.send("""{"t":"ready"}""")
                    }
                }
                "sig" -> {
                    val sender = peers[webSocket] ?: return
                    val forwarded = buildJsonObject {
                        put("t", "sig")
                        put("from", sender.device)
                        put("owner", sender.owner)
                        for (key in listOf("session", "kind", "payload")) msg[key]?.let { put(key, it) }
                    }.toString()
                    peers.filterValues { it.device == field("to") }.keys.forEach { it.send(forwarded) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            peers.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            peers.remove(webSocket)
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path == "/ws") MockResponse().withWebSocketUpgrade(listener)
        else MockResponse().setResponseCode(404)

    fun close() = server.shutdown()
}
