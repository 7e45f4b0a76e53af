/*
 * Gives the three tones a banner can take, visible only inside this module.
 */
package com.renrevio.app.ui.components

internal enum class BannerTone { Error, Success, Info }
