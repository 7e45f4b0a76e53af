/*
 * Audit entry with an owner id written as owner_id, an event string and free-form JSON detail.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class NewAuditLog(
    @SerialName("owner_id") val ownerId: String,
    val event: String,
    val detail: JsonObject
)
