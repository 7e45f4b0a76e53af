/*
 * Runs AuthRepository through a real supabase-kt client against the local AuthServer. The tests
 * check how the repository normalises input and what it stores as user metadata. They also check
 * how toFriendlyAuthMessage turns failures into one short sentence. Sessions and code verifiers
 * are held in memory, so no stored state carries between tests.
 */
package com.renrevio.app.data.repository

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.createSupabaseClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AuthServer

// Under Robolectric because AuthErrors logs through android.util.Log.
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val server = AuthServer()
    private val repository = AuthRepository(
        createSupabaseClient(server.url, "anon-key") {
            install(Auth) {
                sessionManager = MemorySessionManager()
                codeVerifierCache = MemoryCodeVerifierCache()
            }
        }.auth
    )

    @After
    fun closeServer() = server.close()

    /**
     * Suspends until authState emits a non-null value and returns it: true once signed in, false
     * after sign-out.
     */
    private suspend fun signedIn() = repository.authState.first { it != null }

    /**
     * Runs the block, which must throw, and returns the friendly text for that exception. The !!
     * fails the test if nothing is thrown.
     */
    private fun failureOf(block: suspend () -> Unit): String =
        runCatching { runBlocking { block() } }.exceptionOrNull()!!.toFriendlyAuthMessage()

    @Test
    fun signUpSignOutSignInAndPasswordReset() = runBlocking {
        // The email is trimmed and lower-cased before it reaches the server, as the stored user
        // and userEmail show.
        repository.signUp(" New@Example.com ", "secret1", "Ada", "+15550100")
        assertEquals(true, signedIn())
        assertEquals("new@example.com", repository.userEmail)
        val user = server.user("new@example.com")!!
        assertEquals("Ada", user.metadata["display_name"]?.jsonPrimitive?.content)
        assertEquals("+15550100", user.metadata["phone_number"]?.jsonPrimitive?.content)

        repository.signOut()
        assertEquals(false, signedIn())

        // The password is trimmed too: "  secret1 " only succeeds because it matches the stored
        // "secret1".
        repository.signIn("NEW@example.com", "  secret1 ")
        assertEquals(true, signedIn())
        assertEquals(user.id, repository.userId)

        repository.sendPasswordReset(" New@Example.COM")
        assertEquals(listOf("new@example.com"), server.recoveries)
    }

    @Test
    fun authFailuresReadAsOneSentence() {
        runBlocking { repository.signUp("taken@example.com", "secret1", "Ada", "1") }
        assertEquals("Incorrect email or password.", failureOf { repository.signIn("taken@example.com", "secret2") })
        assertEquals("An account with this email already exists — try signing in instead.",
            failureOf { repository.signUp("taken@example.com", "secret1", "Ada", "1") })
        // A weak password's reasons follow the sentence, and the stub reports only "length".
        assertEquals("That password is too weak: length", failureOf { repository.signUp("weak@example.com", "abc", "Ada", "1") })
    }

    @Test
    fun unmappedFailuresGiveTheirShortMessageOrTheFallback() {
        // Only the first line of the message is kept, trimmed; a blank message falls back to the
        // generic sentence.
        assertEquals("Disk full", IllegalStateException("  Disk full\n  at the cache\n").toFriendlyAuthMessage())
        assertEquals("Something went wrong. Please try again.", IllegalStateException(" ").toFriendlyAuthMessage())
    }
}
