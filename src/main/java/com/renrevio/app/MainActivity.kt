/*
 * Shows the update screen, and on a fresh start only, asks for the notification permission and
 * checks for a newer release, posting a notice when one is found. The screen and the launch check
 * share one UpdateRepository.
 */
package com.renrevio.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import com.renrevio.app.data.repository.UpdateRepository
import com.renrevio.app.service.notifyUpdateAvailable
import com.renrevio.app.ui.profile.UpdateScreen
import kotlinx.coroutines.launch

/** The launcher activity: shows the update screen and, once at launch, announces a newer release. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val updateRepository = UpdateRepository(this)
        setContent {
            MaterialTheme { UpdateScreen(onBack = ::finish, updateRepository = updateRepository) }
        }
        // A non-null savedInstanceState means the activity was recreated, so the permission prompt
        // and the launch check are not repeated.
        if (savedInstanceState != null) return
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        lifecycleScope.launch {
            updateRepository.checkForUpdates()?.let { notifyUpdateAvailable(this@MainActivity, it) }
        }
    }
}
