/*
 * Update download states, from Idle through Downloading to Ready or Failed.
 */
package com.renrevio.app.service

sealed interface UpdateDownloadState {
    data object Idle : UpdateDownloadState
    data class Downloading(
        val version: String,
        val written: Long,
        val total: Long
    ) : UpdateDownloadState {
        /**
         * Null when total is unknown; for example, written 512 of total 2048 gives 25.
         */
        val percent: Int?
            get() = if (total > 0) ((written * 100) / total).toInt().coerceIn(0, 100) else null
    }
    data class Ready(val version: String) : UpdateDownloadState
    data class Failed(val version: String) : UpdateDownloadState
}
