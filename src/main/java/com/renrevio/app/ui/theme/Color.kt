package com.renrevio.app.ui.theme

import androidx.compose.ui.graphics.Color

// Plain colours for the light Material theme that MainActivity uses; text on them stays readable.
val primary = Color(0xFF1D4ED8)
val surface = Color(0xFFF1F5F9)
val surface2 = Color(0xFFE2E8F0)
val mutedForeground = Color(0xFF475569)
val destructive = Color(0xFFB91C1C)
