/*
 * Pairs two devices of one owner under a single id, mapped to and from JSON with snake_case keys.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairDto(
    val id: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("device_a") val deviceA: String,
    @SerialName("device_b") val deviceB: String,
)
