/*
 * Pairs each profile value that can be edited with a display label and a rounded Material icon.
 */
package com.renrevio.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.ui.graphics.vector.ImageVector

private enum class EditableField(val label: String, val icon: ImageVector) {
  Username("Username", Icons.Rounded.Person),
  /**
   * The label reads Phone number, not the constant's own name.
   */
  Phone("Phone number", Icons.Rounded.Phone),
}
