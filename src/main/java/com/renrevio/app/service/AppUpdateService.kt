/*
 * Downloads and installs app updates. notifyUpdateAvailable posts an announcement whose actions
 * start AppUpdateService or skip the version, and startAppUpdate starts the same service directly.
 * The service runs in the foreground, streams the APK over HTTP into a per-version file, and
 * publishes Downloading, Ready or Failed on UpdateDownload as it goes. updateApkFile rebuilds the
 * file path from the version string, so the service and installDownloadedUpdate find the same file
 * only when they are given the same version.
 */
package com.renrevio.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.renrevio.app.R
import com.renrevio.app.data.repository.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

const val ACTION_DOWNLOAD_UPDATE = "com.renrevio.app.action.DOWNLOAD_UPDATE"
private const val EXTRA_DOWNLOAD_URL = "com.renrevio.app.extra.DOWNLOAD_URL"
private const val EXTRA_NOTES = "com.renrevio.app.extra.UPDATE_NOTES"
/**
 * Internal because UpdateSkipReceiver reads this extra and cancels the announcement by this id.
 */
internal const val EXTRA_SKIP_VERSION_CODE = "com.renrevio.app.extra.SKIP_VERSION_CODE"
private const val EXTRA_VERSION = "com.renrevio.app.extra.UPDATE_VERSION"
internal const val UPDATE_AVAILABLE_NOTIFICATION_ID = 4101
/**
 * Kept separate from the announcement id so that the foreground progress notification does not
 * replace the announcement.
 */
private const val UPDATE_DOWNLOAD_NOTIFICATION_ID = 4102
private const val UPDATE_CHANNEL_ID = "app_updates"

/** The notification manager, with the [UPDATE_CHANNEL_ID] channel created. */
private fun updateNotificationManager(context: Context): NotificationManager? {
    // Returns null when the system gives no notification manager; the channel is created only when
    // it does not exist yet.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return null
    if (manager.getNotificationChannel(UPDATE_CHANNEL_ID) == null) {
        manager.createNotificationChannel(NotificationChannel(
            UPDATE_CHANNEL_ID,
            "App updates",
            NotificationManager.IMPORTANCE_DEFAULT
        ))
    }
    return manager
}

/**
 * Downloads the update APK named by an [ACTION_DOWNLOAD_UPDATE] intent in the foreground into
 * [updateApkFile], reporting on [UpdateDownload], then opens the installer and stops itself.
 */
class AppUpdateService : Service() {
    /**
     * SupervisorJob stops one failed child from cancelling the whole scope; onDestroy cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val version = intent?.getStringExtra(EXTRA_VERSION)
        val url = intent?.getStringExtra(EXTRA_DOWNLOAD_URL)
        // Without both extras there is nothing to download, so this start ends at once and the
        // service never enters the foreground.
        if (version == null || url == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Called only for its side effect, because the channel must exist before the foreground
        // notification below is posted on it.
        updateNotificationManager(this)
        val notification = NotificationCompat.Builder(this, UPDATE_CHANNEL_ID)
            .setContentTitle("Downloading update $version")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setProgress(0, 0, true)
            .build()
        // Shows an indeterminate bar that this code never updates; download progress goes to
        // UpdateDownload instead.
        ServiceCompat.startForeground(this, UPDATE_DOWNLOAD_NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        scope.launch {
            val apk = updateApkFile(this@AppUpdateService, version)
            // Any exception makes downloaded false, including the non-2xx check in download. The
            // partial file is then deleted so that installDownloadedUpdate cannot pick it up.
            val downloaded = runCatching { download(url, version, apk) }.isSuccess
            if (!downloaded) apk.delete()
            // The state change and the installer launch run on Main. stopSelf(startId) ends the
            // service only if no later start has arrived, so an overlapping request keeps it
            // running.
            withContext(Dispatchers.Main) {
                if (downloaded) {
                    UpdateDownload.set(UpdateDownloadState.Ready(version))
                    installDownloadedUpdate(version)
                } else {
                    UpdateDownload.set(UpdateDownloadState.Failed(version))
                }
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    private fun download(url: String, version: String, apk: File) {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val body = response.body!!
            // This is -1 when the server sends no length, which makes Downloading.percent null.
            val total = body.contentLength()
            // The downloads directory may not exist yet on first use.
            apk.parentFile?.mkdirs()
            body.byteStream().use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        // Publishes after every read of up to 64 KiB, so a 1 MiB body produces at
                        // least 16 updates.
                        UpdateDownload.set(UpdateDownloadState.Downloading(version, written, total))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancels the scope's coroutines together with the service.
        scope.cancel()
        super.onDestroy()
    }
}

/**
 * Starts [AppUpdateService] to download [info] and marks the download as started on
 * [UpdateDownload]; if the service cannot be started the state becomes failed.
 */
fun Context.startAppUpdate(info: UpdateInfo) {
    val intent = Intent(this, AppUpdateService::class.java).apply {
        action = ACTION_DOWNLOAD_UPDATE
        putExtra(EXTRA_VERSION, info.version)
        putExtra(EXTRA_NOTES, info.notes)
        putExtra(EXTRA_DOWNLOAD_URL, info.downloadUrl)
    }
    // Set before the start so observers see a download at once, using info.sizeBytes as the total
    // until the service reports the real length.
    UpdateDownload.set(UpdateDownloadState.Downloading(info.version, 0L, info.sizeBytes))
    // If starting the service throws, the Downloading state set above is replaced by Failed.
    runCatching { ContextCompat.startForegroundService(this, intent) }
        .onFailure { UpdateDownload.set(UpdateDownloadState.Failed(info.version)) }
}

/** Where downloaded update APKs are stored on device. */
private fun updateApkFile(context: Context, version: String): File {
    // Characters other than letters, digits, dot, underscore and dash become underscores. For
    // example, version "1.2 beta/3" becomes "1.2_beta_3", so a slash cannot move the file out of
    // the directory.
    val name = "RemoteLink-${version.replace(Regex("[^A-Za-z0-9._-]"), "_")}.apk"
    return File(context.getExternalFilesDir("downloads"), name)
}

private fun apkInstallIntent(context: Context, apk: File): Intent {
    // Without the "install unknown apps" permission, open its settings page
    // before handing out the install intent.
    if (!context.packageManager.canRequestPackageInstalls()) {
        // The settings page is started but not waited on, so the install intent below is returned
        // right away; failing to open settings is ignored.
        val permissionIntent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(permissionIntent) }
    }
    // The authority must match a FileProvider declared for this app, or getUriForFile throws;
    // installDownloadedUpdate's runCatching then returns false.
    val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        apk
    )
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // Lets the installer read the content URI. NEW_TASK is needed because callers such as the
        // service are not activities.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

/**
 * Hands the previously downloaded update APK to the system installer.
 */
fun Context.installDownloadedUpdate(version: String): Boolean {
    val apk = updateApkFile(this, version)
    // A missing or empty file returns false without launching anything.
    if (!apk.exists() || apk.length() <= 0L) return false
    // True only if startActivity did not throw; whether the install then completes is not known
    // here.
    return runCatching {
        startActivity(apkInstallIntent(this, apk))
    }.isSuccess
}

/**
 * Posts a notification announcing [info], with actions to download and install it or to skip
 * this version.
 */
fun notifyUpdateAvailable(context: Context, info: UpdateInfo) {
    val manager = updateNotificationManager(context) ?: return
    // Both PendingIntents share a request code but are of different kinds, service and broadcast,
    // so they stay distinct. FLAG_UPDATE_CURRENT swaps in the newest extras when an update is
    // announced again.
    fun serviceAction(action: String): PendingIntent {
        val intent = Intent(context, AppUpdateService::class.java).apply {
            this.action = action
            putExtra(EXTRA_VERSION, info.version)
            putExtra(EXTRA_NOTES, info.notes)
            putExtra(EXTRA_DOWNLOAD_URL, info.downloadUrl)
        }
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
    // Null or blank notes fall back to a default prompt.
    val text = info.notes?.takeIf { it.isNotBlank() } ?: "Tap to download and install"
    // Tapping the body and pressing "Update" both start the download service.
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
    // Reusing the same id replaces an earlier announcement instead of stacking a second one.
    manager.notify(UPDATE_AVAILABLE_NOTIFICATION_ID, notification)
}
