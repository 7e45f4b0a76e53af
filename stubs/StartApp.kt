// Not a test and not a stand-in: the README's start command. Starts the update server stand-in on
// 127.0.0.1 with the release -Drelease=<version>,<version code>,<APK file>[,<notes>] (or none),
// points the app at it, launches the launcher activity under Robolectric (the Android host here)
// and prints what the screen shows and the notifications posted.
package stubs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrevio.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val release = System.getProperty("release")?.split(",", limit = 4)
            ?.let { Release(it[0], it[1].toInt(), File(it[2]), it.getOrNull(3)) }
        val server = UpdateServer(release)
        System.setProperty("renrevio.update.origin", server.origin)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(15_000) {
            listOf("Update available", "You're on the latest version")
                .any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        println("Screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println("  " + it.config[SemanticsProperties.Text].joinToString(" ")) }
        val manager = ApplicationProvider.getApplicationContext<Application>()
            .getSystemService(NotificationManager::class.java)
        for (notification in shadowOf(manager).allNotifications) {
            println("Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}" +
                " [${notification.actions.joinToString(" | ") { it.title }}]")
        }
        server.close()
    }
}
