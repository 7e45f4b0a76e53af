/*
 * Carries a single string id, serialized under the key id.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdDto(val id: String)
