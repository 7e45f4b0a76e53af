/*
 * Decodes and encodes a profile record with kotlinx.serialization; the display name and phone
 * number may be null.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    val id: String,
    @SerialName("display_name") val displayName: String?,
    @SerialName("phone_number") val phoneNumber: String?
)
