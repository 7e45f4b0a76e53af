/*
 * Pairs a device id with its last screenshot and its timestamp; both default to null when absent
 * from input.
 */
package com.renrevio.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceScreenshotDto(
    val id: String,
    @SerialName("last_screenshot") val lastScreenshot: String? = null,
    @SerialName("last_screenshot_at") val lastScreenshotAt: String? = null
)
