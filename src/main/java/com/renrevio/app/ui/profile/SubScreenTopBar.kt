/*
 * Draws a full-width header row for sub-screens: a back icon button first, then the title, both
 * centred vertically.
 */
package com.renrevio.app.ui.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Top bar of a sub-screen: a back control that calls [onBack], then the [title]. */
@Composable
fun SubScreenTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // IconButton gives the arrow a touch target larger than the icon itself, and the content
        // description lets accessibility services read it as Back.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
        }
        // The title's colour comes from the enclosing MaterialTheme's onBackground, so it follows
        // whatever colour scheme that theme supplies.
        Text(title, color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
