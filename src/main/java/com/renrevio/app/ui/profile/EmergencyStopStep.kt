/*
 * Models the steps of an emergency stop: confirming, in progress or done.
 */
package com.renrevio.app.ui.profile

private sealed class EmergencyStopStep {
  data object Confirm : EmergencyStopStep()

  data object InProgress : EmergencyStopStep()

  /**
   * Only Done carries data, which is whether the stop succeeded.
   */
  data class Done(val succeeded: Boolean) : EmergencyStopStep()
}
