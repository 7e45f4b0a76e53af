package com.renrevio.app.ui.profile

import com.renrevio.app.data.repository.UpdateInfo

/** States of the app update check. */
private sealed interface UpdateUiState {
  data object Checking : UpdateUiState

  /**
   * Only this state carries data: the UpdateInfo from the check.
   */
  data class Available(val info: UpdateInfo) : UpdateUiState

  data object UpToDate : UpdateUiState
}
