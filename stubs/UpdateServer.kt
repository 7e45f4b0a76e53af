// Stand-in for the update server (https://updates.example), on 127.0.0.1: GET /api/public/release
// answers the release it is given as release JSON, or null when it has none, and
// GET /api/public/download/apk serves that release's APK file with its length.
package stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress

class Release(val version: String, val versionCode: Int, val apk: File, val notes: String? = null)

class UpdateServer(@Volatile var release: Release?) : Dispatcher() {
    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The origin to put in the `renrevio.update.origin` property. */
    val origin = "http://127.0.0.1:${server.port}"

    override fun dispatch(request: RecordedRequest): MockResponse {
        val release = release
        return when (request.path) {
            "/api/public/release" -> MockResponse().setBody(
                if (release == null) "null"
                else buildJsonObject {
                    put("version", release.version)
                    put("version_code", release.versionCode)
                    put("file_name", release.apk.name)
                    put("size_bytes", release.apk.length())
                    put("notes", release.notes)
                }.toString()
            )
            "/api/public/download/apk" ->
                if (release == null || !release.apk.isFile) MockResponse().setResponseCode(404)
                else MockResponse().setBody(Buffer().write(release.apk.readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun close() = server.shutdown()
}
