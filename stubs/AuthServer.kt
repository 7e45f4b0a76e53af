// Stand-in for the Supabase Auth server (a sign-in service), on 127.0.0.1: the /auth/v1 endpoints
// that supabase-kt calls for sign-up, password sign-in, the user update, sign-out and password
// recovery. Users and their passwords are kept in memory, sessions by the tokens it issued. Sign-up
// confirms the user at once but leaves no session. A taken email, a wrong password and a password
// under 6 characters are answered with the error codes and shapes of the real server.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AuthServer : Dispatcher() {
    class User(val id: String, val email: String, val password: String) {
        @Volatile var metadata = JsonObject(emptyMap())
    }

    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, User>()

    /** The emails that a password recovery was asked for, in order. */
    val recoveries = CopyOnWriteArrayList<String>()

    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The project URL to create the Supabase client with. */
    val url = "http://127.0.0.1:${server.port}"

    fun user(email: String): User? = users[email]

    /** The id of the user whose session [token] opens, or null for a token this server did not issue. */
    fun userIdFor(token: String): String? = sessions[token]?.id

    override fun dispatch(request: RecordedRequest): MockResponse {
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val email = body["email"]?.jsonPrimitive?.content
        val password = body["password"]?.jsonPrimitive?.content
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val caller = token?.let { sessions[it] }
        val url = request.requestUrl!!
        return when ("${request.method} ${url.encodedPath}") {
            "POST /auth/v1/signup" -> when {
                email == null || password == null -> error(400, "validation_failed", "Email and password are required")
                password.length < 6 ->
                    error(422, "weak_password", "Password should be at least 6 characters.", listOf("length"))
                users.putIfAbsent(email, User(UUID.randomUUID().toString(), email, password)) != null ->
                    error(422, "user_already_exists", "User already registered")
                else -> ok(userJson(users.getValue(email)))
            }
            "POST /auth/v1/token" -> {
                val user = email?.let { users[it] }
                if (url.queryParameter("grant_type") != "password" || user == null || user.password != password) {
                    error(400, "invalid_credentials", "Invalid login credentials")
                } else {
                    val accessToken = UUID.randomUUID().toString()
                    sessions[accessToken] = user
                    ok(buildJsonObject {
                        put("access_token", accessToken)
                        put("refresh_token", UUID.randomUUID().toString())
                        put("token_type", "bearer")
                        put("expires_in", 3600)
                        put("user", userJson(user))
                    })
                }
            }
            "PUT /auth/v1/user" -> if (caller == null) {
                error(401, "no_authorization", "This endpoint requires a valid Bearer token")
            } else {
                body["data"]?.let { caller.metadata = JsonObject(caller.metadata + it.jsonObject) }
                ok(userJson(caller))
            }
            "POST /auth/v1/logout" -> {
                token?.let { sessions.remove(it) }
                MockResponse().setResponseCode(204)
            }
            "POST /auth/v1/recover" -> {
                email?.let { recoveries += it }
                ok(JsonObject(emptyMap()))
            }
            else -> error(404, "not_found", "No such endpoint")
        }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("user_metadata", user.metadata)
    }

    private fun ok(json: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun error(status: Int, code: String, message: String, weakReasons: List<String>? = null) =
        ok(buildJsonObject {
            put("code", status)
            put("error_code", code)
            put("msg", message)
            if (weakReasons != null) putJsonObject("weak_password") {
                putJsonArray("reasons") { weakReasons.forEach { add(it) } }
            }
        }).setResponseCode(status)

    fun close() = server.shutdown()
}
