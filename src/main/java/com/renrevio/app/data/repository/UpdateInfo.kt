package com.renrevio.app.data.repository

/**
 * downloadUrl defaults to one fixed endpoint, independent of fileName and version.
 */
data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val fileName: String,
    val sizeBytes: Long,
    val notes: String?,
    val downloadUrl: String = "$updateOrigin/api/public/download/apk"
)

/**
 * Origin of the update server. The JVM system property `renrevio.update.origin` points it at
 * another server; read on each use.
 */
internal val updateOrigin: String
    get() = System.getProperty("renrevio.update.origin", "https://updates.example")
