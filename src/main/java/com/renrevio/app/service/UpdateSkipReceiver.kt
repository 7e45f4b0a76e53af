package com.renrevio.app.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renrevio.app.data.repository.UpdateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Dismisses the current update announcement and stores its version as skipped. */
class UpdateSkipReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Extra key and notification id match those used by notifyUpdateAvailable.
        val versionCode = intent.getIntExtra(EXTRA_SKIP_VERSION_CODE, -1)
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(UPDATE_AVAILABLE_NOTIFICATION_ID)
        // A missing or non-positive code only dismisses the notification.
        if (versionCode <= 0) return
        // goAsync keeps the broadcast alive; runCatching ensures finish() runs even if markSkipped
        // throws.
        val pending = goAsync()
        // The application context stays valid after onReceive returns.
        val applicationContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { UpdateRepository(applicationContext).markSkipped(versionCode) }
            pending.finish()
        }
    }
}
