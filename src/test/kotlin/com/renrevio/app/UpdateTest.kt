/*
 * Drives the update flow end to end under Robolectric. Each test sets the release that a local
 * UpdateServer offers and launches MainActivity against it. It then checks the screen text, the
 * posted notifications, the downloaded file and the installer intent. Robolectric only records
 * service starts, so the tests take those starts from the shadow application and run them by hand
 * through runService. The shared UpdateDownload state is set back to Idle before each test, so one
 * test's download cannot leak into the next.
 */
package com.renrevio.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrevio.app.data.repository.UpdateRepository
import com.renrevio.app.service.AppUpdateService
import com.renrevio.app.service.UpdateDownload
import com.renrevio.app.service.UpdateDownloadState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Release
import stubs.UpdateServer
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = UpdateServer(null)
    /**
     * The file is lazy, so it is created only after the TemporaryFolder rule is set up. The seeded
     * Random gives the same 3,300,000 bytes on each run, which the screen rounds to 3 MB.
     */
    private val apk by lazy { folder.newFile("release.apk").apply { writeBytes(Random(7).nextBytes(3_300_000)) } }

    @Before
    fun pointAppAtServer() {
        // This is set before any launch, so the app's update requests reach the local stub.
        System.setProperty("renrevio.update.origin", server.origin)
        UpdateDownload.set(UpdateDownloadState.Idle)
        // FileProvider caches its roots per authority, and each Robolectric test has its own files dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun closeServer() = server.close()

    /**
     * Only the version code varies. The tests treat 8 as the installed build, as the screen's
     * "Version 0.7.1 (8)" shows, so 9 and above count as newer.
     */
    private fun release(versionCode: Int) = Release("0.8.0", versionCode, apk, "Faster pairing")

    private fun launch(versionCode: Int?) {
        // A null version code makes the stub answer that there is no release.
        server.release = versionCode?.let(::release)
        ActivityScenario.launch(MainActivity::class.java)
    }

    /** Runs the main looper between checks, as the device would. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Waits until at least one node shows this text. Unlike onNodeWithText, it does not fail while
     * the text is still absent.
     */
    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Does what the system does with a startForegroundService intent. */
    private fun runService(intent: Intent) =
        Robolectric.buildService(AppUpdateService::class.java, intent).create().startCommand(0, 1)

    /**
     * single() fails unless the downloads folder holds exactly one file, so no partial or older
     * copy may remain beside the APK.
     */
    private fun downloadedApk() = app.getExternalFilesDir("downloads")!!.listFiles()!!.single()

    /**
     * Pops started activities until the first ACTION_VIEW one and returns it, or null if there is
     * none. Everything read is consumed, so a later call sees only starts after it.
     */
    private fun installerIntent(): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    /**
     * The installer must receive the APK as a content URI from the app's FileProvider authority,
     * with the package-archive MIME type.
     */
    private fun assertInstallerOpened() {
        val installer = installerIntent()!!
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("com.renrevio.app.fileprovider", installer.data!!.authority)
    }

    /**
     * Launches with version code 9, one above the installed build, taps the download button and
     * runs the service start that the tap produced.
     */
    private fun downloadFromScreen() {
        launch(9)
        waitFor("Download & install")
        compose.onNodeWithText("Download & install").performClick()
        runService(shadowOf(app).nextStartedService)
        waitFor("Download complete")
    }

    @Test
    fun updateScreenShowsTheNewerReleaseAndChecksAgain() {
        launch(9)
        waitFor("Update available")
        for (text in listOf("Version 0.7.1 (8)", "v0.8.0", "3 MB · replaces this build automatically",
            "Faster pairing", "Download & install")) compose.onNodeWithText(text).assertExists()

        // With no release on the stub, the same screen's re-check must now report that the app is
        // up to date.
        server.release = null
        compose.onNodeWithText("Check again").performClick()
        waitFor("You're on the latest version")
    }

    @Test
    fun launchAnnouncesOnlyANewerReleaseAndItsUpdateActionDownloads() {
        launch(8)
        waitFor("You're on the latest version")
        // Gives the launch check about 500 ms of idle main-looper time, so an empty list means
        // nothing was posted, not that a post is still pending.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(notifications().isEmpty())

        // A second launch, now against a newer release, must post exactly one announcement.
        launch(9)
        waitUntil { notifications().isNotEmpty() }
        val announcement = notifications().single()
        assertTrue(announcement.extras.getString(Notification.EXTRA_TITLE)!!.endsWith(" 0.8.0 is available"))
        assertEquals(listOf("Update", "Not now"), announcement.actions.map { it.title.toString() })

        // The Update action's PendingIntent is unwrapped to the intent it would send, and that
        // intent is run as the service start.
        runService(shadowOf(announcement.actions[0].actionIntent).savedIntent)
        waitUntil { UpdateDownload.state.value == UpdateDownloadState.Ready("0.8.0") }
        assertArrayEquals(apk.readBytes(), downloadedApk().readBytes())
        assertInstallerOpened()
    }

    @Test
    fun downloadFromTheScreenEndsInTheInstaller() {
        downloadFromScreen()
        assertArrayEquals(apk.readBytes(), downloadedApk().readBytes())
        assertEquals(UpdateDownloadState.Ready("0.8.0"), UpdateDownload.state.value)
        assertInstallerOpened()
    }

    @Test
    fun failedDownloadLeavesNoFileAndOffersARetry() {
        launch(9)
        waitFor("Download & install")
        // With the APK gone, the stub answers the download with 404, while the release already on
        // screen still offers the button.
        apk.delete()
        compose.onNodeWithText("Download & install").performClick()
        runService(shadowOf(app).nextStartedService)
        waitFor("Download failed")
        compose.onNodeWithText("Retry download").assertExists()
        assertTrue(app.getExternalFilesDir("downloads")!!.listFiles().isNullOrEmpty())
    }

    @Test
    fun installReopensTheInstallerAndDownloadsAgainWithoutTheFile() {
        downloadFromScreen()
        // Discards the installer start left by the download, so the next check sees only the one
        // that the Install tap makes.
        installerIntent()
        compose.onNodeWithText("Install").performClick()
        assertInstallerOpened()

        // Without the downloaded file, Install must not open the installer; it must start
        // AppUpdateService to download again.
        downloadedApk().delete()
        compose.onNodeWithText("Install").performClick()
        assertNull(installerIntent())
        assertEquals(AppUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun notNowDismissesTheAnnouncementAndSkipsOnlyThatVersion() {
        // Version code 20 here and 21 below show that the skip covers only the dismissed version.
        launch(20)
        waitUntil { notifications().isNotEmpty() }
        // Not now is the second action. Sending its PendingIntent and idling the main looper runs
        // its handler.
        notifications().single().actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications().isEmpty())

        val repository = UpdateRepository(app)
        // Polls until the dismissal is stored, after which checking against the same release
        // yields null.
        waitUntil { runBlocking { repository.checkForUpdates() } == null }
        server.release = release(21)
        assertEquals(21, runBlocking { repository.checkForUpdates() }?.versionCode)
    }
}
