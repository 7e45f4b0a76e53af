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
    val downloadUrl: String = "https://updates.example/api/public/download/apk"
)
