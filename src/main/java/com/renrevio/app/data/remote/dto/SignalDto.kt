/*
 * Models a record sent from one device to another within a session, carrying an arbitrary JSON
 * object as its payload.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * If the input has no id key, id decodes as zero.
 */
@Serializable
data class SignalDto(
    val id: Long = 0,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("sender_device") val senderDevice: String,
    @SerialName("recipient_device") val recipientDevice: String,
    val kind: String,
    val payload: JsonObject
)
