/*
 * Carries one session record through kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the JSON has no mode key, it decodes as "control"; a missing end_reason decodes as null.
 */
@Serializable
data class SessionDto(
    val id: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("controller_device") val controllerDevice: String,
    @SerialName("target_device") val targetDevice: String,
    val status: String,
    val mode: String = "control",
    @SerialName("end_reason") val endReason: String? = null
)
