package com.renrevio.app.ui.components

/** Success or failure outcome with a title and a message. */
data class ResultMessage(val success: Boolean, val title: String, val message: String)
