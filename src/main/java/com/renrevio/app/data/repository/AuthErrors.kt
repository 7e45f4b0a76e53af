package com.renrevio.app.data.repository

import android.util.Log
import com.renrevio.app.data.shortMessageOr
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.exception.AuthWeakPasswordException
import io.github.jan.supabase.exceptions.HttpRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException

/**
 * Translate an auth-flow [Throwable] into one short, human sentence for the
 * sign-in / sign-up UI.
 *
 * This does a precise `errorCode` match first, falls back to the exception
 * type, and otherwise delegates to [shortMessageOr] with a generic fallback.
 * Unmapped error codes are logged under the `AuthErrors` tag.
 */
fun Throwable.toFriendlyAuthMessage(): String = when (this) {
    is AuthWeakPasswordException -> {
        // The SDK already pulls out WHICH rule failed — use it when present.
        val why = reasons.firstOrNull()
        "That password is too weak${if (why != null) ": $why" else ". Try a longer one."}"
    }
    is AuthRestException -> when (errorCode) {
        // Either code means the address is already taken, so both get the same advice.
        AuthErrorCode.UserAlreadyExists, AuthErrorCode.EmailExists -> "An account with this email already exists — try signing in instead."
        AuthErrorCode.InvalidCredentials -> "Incorrect email or password."
        // Reached when the error isn't an AuthWeakPasswordException, so no failed rule can be
        // named.
        AuthErrorCode.WeakPassword -> "That password is too weak. Try a longer one."
        AuthErrorCode.EmailNotConfirmed -> "Please confirm your email before signing in."
        AuthErrorCode.UserBanned -> "This account has been disabled."
        AuthErrorCode.UserNotFound -> "No account found with that email."
        // Request and email-send limits share one wait-and-retry message.
        AuthErrorCode.OverRequestRateLimit, AuthErrorCode.OverEmailSendRateLimit -> "Too many attempts — wait a moment and try again."
        AuthErrorCode.SignupDisabled -> "New accounts aren't being accepted right now."
        // Unknown code — log the RAW Supabase code so it's diagnosable rather
        // than guessing, and show a generic line.
        else -> {
            // Only the code and message are logged; a missing message prints as "null".
            Log.w("AuthErrors", "Unmapped AuthErrorCode=$errorCode message=${message}")
            "Sign-in failed. Please try again."
        }
    }
    is HttpRequestTimeoutException -> "The request timed out. Check your connection and try again."
    is HttpRequestException -> "Couldn't reach the server. Check your connection and try again."
    else -> shortMessageOr(this, "Something went wrong. Please try again.")
}
