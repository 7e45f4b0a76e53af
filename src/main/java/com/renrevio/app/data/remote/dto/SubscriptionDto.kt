/*
 * Models an owner's subscription record decoded from JSON.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The date fields stay raw strings and accept JSON null, but their keys must still be present
 * because they have no defaults.
 */
@Serializable
data class SubscriptionDto(
    val id: String,
    @SerialName("owner_id") val ownerId: String,
    val status: String,
    @SerialName("trial_ends_at") val trialEndsAt: String?,
    @SerialName("current_period_end") val currentPeriodEnd: String?
)
