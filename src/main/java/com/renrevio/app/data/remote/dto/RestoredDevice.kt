/*
 * Describes one device record for kotlinx.serialization, mapping snake_case keys onto camelCase
 * properties.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unannotated properties use their own names as keys, and lastSeenAt stays a raw String, so no
 * date parsing happens here.
 */
@Serializable
data class RestoredDevice(
    val id: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("device_code") val deviceCode: String,
    val name: String,
    val platform: String,
    val manufacturer: String?,
    val model: String?,
    @SerialName("os_version") val osVersion: String?,
    @SerialName("app_version") val appVersion: String?,
    val online: Boolean,
    val broadcasting: Boolean,
    @SerialName("last_seen_at") val lastSeenAt: String,
)
