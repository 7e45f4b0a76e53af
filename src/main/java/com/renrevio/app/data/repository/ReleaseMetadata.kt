/*
 * Serializable release metadata where each field is optional and defaults to null.
 */
package com.renrevio.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields map to snake_case keys via SerialName.
 */
@Serializable
data class ReleaseMetadata(
    val version: String? = null,
    @SerialName("version_code")
    val versionCode: Int? = null,
    @SerialName("file_name")
    val fileName: String? = null,
    @SerialName("size_bytes")
    val sizeBytes: Long? = null,
    val notes: String? = null
)
