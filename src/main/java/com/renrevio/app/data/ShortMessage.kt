package com.renrevio.app.data

/**
 * The throwable's own message in short (its first line, trimmed), or [fallback] when it has no
 * message or only a blank one.
 */
fun shortMessageOr(throwable: Throwable, fallback: String): String =
    throwable.message?.trim()?.lineSequence()?.first()?.trim()?.ifEmpty { null } ?: fallback
