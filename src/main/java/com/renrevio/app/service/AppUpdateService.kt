package com.renrevio.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.renrevio.app.R
import com.renrevio.app.data.repository.UpdateInfo
import java.io.File

const val ACTION_DOWNLOAD_UPDATE = "com.renrevio.app.action.DOWNLOAD_UPDATE"
private const val EXTRA_NOTES = "com.renrevio.app.extra.UPDATE_NOTES"
private const val EXTRA_SKIP_VERSION_CODE = "com.renrevio.app.extra.SKIP_VERSION_CODE"
private const val EXTRA_VERSION = "com.renrevio.app.extra.UPDATE_VERSION"
private const val UPDATE_AVAILABLE_NOTIFICATION_ID = 4101
private const val UPDATE_CHANNEL_ID = "app_updates"

/**
 * Starts [AppUpdateService] to download [info] and marks the download as started on
 * [UpdateDownload]; if the service cannot be started the state becomes failed.
 */
fun Context.startAppUpdate(info: UpdateInfo) {
    val intent = Intent(this, AppUpdateService::class.java).apply {
        action = ACTION_DOWNLOAD_UPDATE
        putExtra(EXTRA_VERSION, info.version)
        putExtra(EXTRA_NOTES, info.notes)
    }
    // Shown as downloading before the service starts so observers see progress at once; a start
    // failure turns it into Failed.
    UpdateDownload.set(UpdateDownloadState.Downloading(info.version, 0L, info.sizeBytes))
    runCatching { ContextCompat.startForegroundService(this, intent) }
        .onFailure { UpdateDownload.set(UpdateDownloadState.Failed(info.version)) }
}

/** Where downloaded update APKs are stored on device. */
private fun updateApkFile(context: Context, version: String): File {
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
    // "1.2 beta/3" gives "RemoteLink-1.2_beta_3.apk".
    val name = "RemoteLink-${version.replace(Regex("[^A-Za-z0-9._-]"), "_")}.apk"
    return File(context.getExternalFilesDir("downloads"), name)
}

private fun apkInstallIntent(context: Context, apk: File): Intent {
    // Without the "install unknown apps" permission, open its settings page
    // before handing out the install intent.
    if (!context.packageManager.canRequestPackageInstalls()) {
        val permissionIntent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing settings screen must not stop the install intent from being returned.
        runCatching { context.startActivity(permissionIntent) }
    }
    // The authority must equal the one the FileProvider is registered under, or getUriForFile
    // throws.
    val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        apk
    )
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // Lets the installer read the content URI without file access of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

/**
 * Hands the previously downloaded update APK to the system installer.
 */
fun Context.installDownloadedUpdate(version: String): Boolean {
    val apk = updateApkFile(this, version)
    // A missing or empty file means nothing was downloaded for this version.
    if (!apk.exists() || apk.length() <= 0L) return false
    return runCatching {
        startActivity(apkInstallIntent(this, apk))
    }.isSuccess
}

/**
 * Posts a notification announcing [info], with actions to download and install it or to skip
 * this version.
 */
fun notifyUpdateAvailable(context: Context, info: UpdateInfo) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // Created only once, so later calls keep any settings the user changed on the channel.
    if (manager.getNotificationChannel(UPDATE_CHANNEL_ID) == null) {
        manager.createNotificationChannel(NotificationChannel(
            UPDATE_CHANNEL_ID,
            "App updates",
            NotificationManager.IMPORTANCE_DEFAULT
        ))
    }
    fun serviceAction(action: String): PendingIntent {
        val intent = Intent(context, AppUpdateService::class.java).apply {
            this.action = action
            putExtra(EXTRA_VERSION, info.version)
            putExtra(EXTRA_NOTES, info.notes)
        }
        // FLAG_UPDATE_CURRENT puts the newest version's extras into an existing matching intent;
        // the skip broadcast shares the request code but never matches this service intent.
        return PendingIntent.getForegroundService(
            context,
            UPDATE_AVAILABLE_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    val downloadIntent = serviceAction(ACTION_DOWNLOAD_UPDATE)
    val skipIntent = PendingIntent.getBroadcast(
        context,
        UPDATE_AVAILABLE_NOTIFICATION_ID,
        Intent(context, UpdateSkipReceiver::class.java).putExtra(
            EXTRA_SKIP_VERSION_CODE,
            info.versionCode
        ),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val text = info.notes?.takeIf { it.isNotBlank() } ?: "Tap to download and install"
    val notification = NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
        .setContentTitle("RemoteLink ${info.version} is available")
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentIntent(downloadIntent)
        .addAction(0, "Update", downloadIntent)
        .addAction(0, "Not now", skipIntent)
        .setAutoCancel(true)
        .build()
    // A newer announcement replaces the earlier one; UpdateSkipReceiver cancels this same id.
    manager.notify(UPDATE_AVAILABLE_NOTIFICATION_ID, notification)
}
