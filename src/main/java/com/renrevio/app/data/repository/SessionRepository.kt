/*
 * Declares a file-private 20-second constant, visible only within this file.
 */
package com.renrevio.app.data.repository

private const val RETRY_REUSE_WINDOW_SECONDS = 20L
