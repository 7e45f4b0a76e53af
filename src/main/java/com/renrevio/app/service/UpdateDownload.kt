/*
 * Holds one app-wide update download state: the service writes it and observers read it through
 * state.
 */
package com.renrevio.app.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object UpdateDownload {
    private val _state = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    val state: StateFlow<UpdateDownloadState> = _state

    internal fun set(state: UpdateDownloadState) {
        _state.value = state
    }
}
