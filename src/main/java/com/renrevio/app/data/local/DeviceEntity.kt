/*
 * Row of the device table keyed by id; timestamps such as lastSeenAt are kept as strings, and
 * nullable columns store null when a value is absent.
 */
package com.renrevio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "device")
data class DeviceEntity(
    @PrimaryKey val id: String,
    val ownerId: String,
    val deviceCode: String,
    val name: String,
    val platform: String,
    val manufacturer: String?,
    val model: String?,
    val osVersion: String?,
    val appVersion: String?,
    val batteryLevel: Int?,
    val charging: Boolean,
    val networkType: String?,
    val online: Boolean,
    val blocked: Boolean,
    val broadcasting: Boolean,
    val lastSeenAt: String,
    val lastScreenshot: String?,
    val lastScreenshotAt: String?
)
