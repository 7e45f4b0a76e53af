/*
 * Holds one signal sent from a sender device to a recipient device within a session, serialized as
 * JSON with snake_case keys.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The payload stays a raw JSON value of any shape and is never decoded here.
 */
@Serializable
data class NewSignal(
    @SerialName("owner_id") val ownerId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("sender_device") val senderDevice: String,
    @SerialName("recipient_device") val recipientDevice: String,
    val kind: String,
    val payload: JsonElement,
)
