package com.renrevio.app.data.repository

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.exceptions.RestException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.scan
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Thin wrapper so the rest of the app talks to a single type.
 *
 *  - email is trimmed + lowercased on sign-in, sign-up, and password reset
 *  - sign-up runs the signup request, then signs in with the credentials if
 *    no session was set
 *  - session state is a tri-state Flow (true when Authenticated / last value
 *    while Initializing or RefreshFailure / false when NotAuthenticated)
 */
class AuthRepository(private val auth: Auth) {

    /**
     * App-wide sign-in state.
     *  - `null`  → SDK is still initializing / restoring a stored session.
     *  - `true`  → an authenticated session is active.
     *  - `false` → no session.
     *
     * scan() sticks on the last resolved value so transient Initializing /
     * RefreshFailure don't leak through.
     */
    val authState: Flow<Boolean?> = auth.sessionStatus.scan<SessionStatus, Boolean?>(null) { last, status ->
        when (status) {
            is SessionStatus.Authenticated -> true
            is SessionStatus.NotAuthenticated -> false
            is SessionStatus.Initializing, is SessionStatus.RefreshFailure -> last
        }
    }

    /**
     * Read from the SDK on every access; null when no user is signed in.
     */
    val userId: String? get() = auth.currentUserOrNull()?.id
    val userEmail: String? get() = auth.currentUserOrNull()?.email

    suspend fun signIn(email: String, password: String) {
        val clean = email.trim().lowercase()
        try {
            auth.signInWith(Email) {
                this.email = clean
                this.password = password
            }
        } catch (e: Throwable) {
            // If the original attempt failed and the password had surrounding
            // whitespace, retry once with it stripped.
            val stripped = password.trim()
            // Retry only when trimming changed the password and left something: " pw1 " retries as
            // "pw1", but "pw1" or "   " rethrows the first error. A failed retry surfaces its own
            // error instead.
            if (stripped.isNotEmpty() && stripped != password) {
                auth.signInWith(Email) {
                    this.email = clean
                    this.password = stripped
                }
            } else {
                throw e
            }
        }
    }

    suspend fun signUp(email: String, password: String, username: String, phoneNumber: String) {
        val clean = email.trim().lowercase()
        auth.signUpWith(Email) {
            this.email = clean
            this.password = password
        }
        if (auth.currentUserOrNull() == null) {
            // signIn normalises the already clean email again. If it throws, signUp fails even
            // though the account now exists, and no metadata is written.
            signIn(clean, password) // sign-up didn't leave a session: sign in explicitly
        }
        // Still no session: nothing to attach the profile data to.
        if (auth.currentUserOrNull() == null) return
        // Store the username + phone number in the user's metadata.
        auth.updateUser {
            // Stored as given, without trimming, as JSON strings under these two keys.
            data = buildJsonObject {
                put("display_name", JsonPrimitive(username))
                put("phone_number", JsonPrimitive(phoneNumber))
            }
        }
    }

    @Throws(RestException::class)
    suspend fun signOut() = auth.signOut()

    /** Email a password-reset link. The reset page lives on the web console. */
    suspend fun sendPasswordReset(email: String) {
        // Same normalisation as sign-in and sign-up.
        val clean = email.trim().lowercase()
        auth.resetPasswordForEmail(clean, "$WEB_CONSOLE_ORIGIN/reset-password")
    }

    private companion object {
        // Origin of the web console that hosts the reset-password page.
        const val WEB_CONSOLE_ORIGIN = "https://web-console.example"
    }
}
