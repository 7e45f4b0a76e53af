package com.renrevio.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Top-level delegate keeps a single DataStore per file name in the process.
 */
private val Context.updatePrefs by preferencesDataStore(name = "update_prefs")
private val SKIPPED_VERSION_KEY = intPreferencesKey("skipped_version_code")

class UpdateRepository(private val context: Context) {

    private val http = HttpClient(OkHttp) {
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 15_000
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** Returns the current remote release metadata, or null on failure or if the endpoint returns null. */
    suspend fun fetchCurrentRelease(): ReleaseMetadata? = try {
        val body = http.get("$updateOrigin/api/public/release").bodyAsText()
        // A literal "null" body means no release; decoding it would fail.
        if (body == "null") null else json.decodeFromString(ReleaseMetadata.serializer(), body)
    } catch (_: Exception) {
        null
    }

    /**
     * Returns [UpdateInfo] when the remote version is newer than what's installed
     * AND the user hasn't dismissed that specific version.  Returns null otherwise.
     */
    suspend fun checkForUpdates(): UpdateInfo? {
        val meta = fetchCurrentRelease() ?: return null
        if (!isNewer(meta)) return null

        val remoteVersion = meta.version ?: return null
        // Fallback joins all digits, e.g. "1.2.3" gives 123; a digit run beyond Int range yields
        // null.
        val remoteCode = meta.versionCode
            ?: remoteVersion.onlyDigits().toIntOrNull()
            ?: return null

        val skipped = context.updatePrefs.data.first()[SKIPPED_VERSION_KEY]
        // Only the exact skipped code is suppressed; any different release code is offered again.
        if (skipped == remoteCode) return null

        return UpdateInfo(
            version = remoteVersion,
            versionCode = remoteCode,
            fileName = meta.fileName ?: "RemoteLink.apk",
            sizeBytes = meta.sizeBytes ?: 0L,
            notes = meta.notes,
        )
    }

    /** Persist the user's "Skip this version" choice. */
    suspend fun markSkipped(versionCode: Int) {
        // Overwrites the previous choice, so only one skipped version is kept.
        context.updatePrefs.edit { it[SKIPPED_VERSION_KEY] = versionCode }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun isNewer(latest: ReleaseMetadata): Boolean {
        // 1. Compare by versionCode against the installed one (8) if the release provides it
        latest.versionCode?.let { return it > 8 }

        // 2. Fallback: dotted numeric version comparison against the installed "0.7.1"
        val latestVer = latest.version ?: return false
        // Non-numeric parts are dropped: "0.8-beta" parses to [0], which compares below [0, 7, 1].
        val latestParts = parseVersion(latestVer) ?: return false
        val currentParts = parseVersion("0.7.1") ?: return false

        for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
            val l = latestParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            if (l != c) return l > c
        }
        return false
    }
}

/** Splits a dotted version into its numeric parts, skipping non-numeric ones; null if none remain. */
private fun parseVersion(version: String): List<Int>? =
    version.trim().split(".").mapNotNull { it.toIntOrNull() }.ifEmpty { null }

private fun String.onlyDigits(): String = filter { it.isDigit() }
