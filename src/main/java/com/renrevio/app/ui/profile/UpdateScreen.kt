/*
 * A Compose screen that asks UpdateRepository for a newer release and shows the result, together
 * with the progress of an app update download. The check result lives in local UpdateUiState, and
 * refresh sets it both on first composition and from the "Check again" button. Download progress
 * comes from the shared UpdateDownload.state flow, which this screen only reads; startAppUpdate
 * and installDownloadedUpdate are what move it forward. When an update is available, the card
 * picks its button from the current download state, and UpdateDownloadProgress draws the status
 * text and bar for that same state.
 */
package com.renrevio.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrevio.app.data.repository.UpdateInfo
import com.renrevio.app.data.repository.UpdateRepository
import com.renrevio.app.service.UpdateDownload
import com.renrevio.app.service.UpdateDownloadState
import com.renrevio.app.service.installDownloadedUpdate
import com.renrevio.app.service.startAppUpdate
import com.renrevio.app.ui.theme.destructive
import com.renrevio.app.ui.theme.mutedForeground
import com.renrevio.app.ui.theme.primary
import com.renrevio.app.ui.theme.surface
import com.renrevio.app.ui.theme.surface2
import kotlinx.coroutines.launch

/**
 * In-app update check: shows the installed version, asks the repository for a
 * newer release and, if there is one, offers to download it right here with a
 * live progress bar (see [startAppUpdate]) and to open the installer when done.
 */
@Composable
fun UpdateScreen(
    onBack: () -> Unit,
    updateRepository: UpdateRepository,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember, so it survives recomposition but not the screen leaving composition;
    // starting at Checking means the first frame already shows the checking text before refresh
    // runs.
    val state = remember { mutableStateOf<UpdateUiState>(UpdateUiState.Checking) }
    // Read from a shared object rather than this screen's state, so the download stage is
    // independent of the check result and survives a re-check.
    val downloadState by UpdateDownload.state.collectAsState()

    // Checking is set before the repository call so every re-check visibly resets the card; a null
    // result from checkForUpdates means no newer release and maps to UpToDate. The coroutine runs
    // in the composition scope and is cancelled if the screen leaves composition.
    fun refresh() {
        scope.launch {
            state.value = UpdateUiState.Checking
            val info = updateRepository.checkForUpdates()
            state.value = if (info != null) UpdateUiState.Available(info) else UpdateUiState.UpToDate
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(modifier = Modifier.fillMaxSize()) {
        SubScreenTopBar("Updates", onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Text("Version 0.7.1 (8)",
                color = mutedForeground, fontSize = 12.5.sp)

            // Binding the value to a local lets the Available branch smart-cast and read
            // current.info, which a read of the MutableState property could not.
            when (val current = state.value) {
                UpdateUiState.Checking -> {
                    Text("Checking for updates…", color = mutedForeground,
                        fontSize = 13.sp, modifier = Modifier.padding(top = 24.dp))
                }
                UpdateUiState.UpToDate -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 24.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(surface2)
                            .padding(16.dp),
                    ) {
                        Text("You're on the latest version", color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("Nothing to do — RemoteLink is up to date.",
                            color = mutedForeground, fontSize = 12.5.sp,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                }
                is UpdateUiState.Available -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 24.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(surface)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("Update available", color = MaterialTheme.colorScheme.onBackground,
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text("v${current.info.version}", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                        }
                        // Whole mebibytes by integer division, e.g. 52_428_800 bytes gives 50 and
                        // anything under 1_048_576 gives 0; a size of zero or less is treated as
                        // unknown and the size prefix is dropped.
                        val sizeMb = if (current.info.sizeBytes > 0) current.info.sizeBytes / 1024 / 1024 else null
                        Text(
                            if (sizeMb != null) "$sizeMb MB · replaces this build automatically"
                            else "Replaces this build automatically",
                            color = mutedForeground, fontSize = 12.sp,
                        )
                        // Notes are trimmed first, and null or blank notes show no text at all.
                        current.info.notes?.trim()?.takeIf { it.isNotBlank() }?.let { notes ->
                            Text(notes, color = mutedForeground, fontSize = 12.5.sp)
                        }

                        // Any download stage other than Idle gets a status block; the button below
                        // is chosen separately from the same value.
                        if (downloadState !is UpdateDownloadState.Idle) {
                            UpdateDownloadProgress(
                                state = downloadState,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        // Downloading offers no button, so no second download can be started from
                        // here while one is running.
                        when (val download = downloadState) {
                            is UpdateDownloadState.Downloading -> Unit
                            is UpdateDownloadState.Ready -> {
                                Button(
                                    onClick = {
                                        // Open the installer for the downloaded APK;
                                        // start a fresh download if that isn't possible.
                                        val installed = context.installDownloadedUpdate(download.version)
                                        if (!installed) context.startAppUpdate(current.info)
                                    },
                                    modifier = Modifier.padding(top = 6.dp),
                                ) { Text("Install") }
                            }
                            is UpdateDownloadState.Failed -> {
                                Button(
                                    onClick = { context.startAppUpdate(current.info) },
                                    modifier = Modifier.padding(top = 6.dp),
                                ) { Text("Retry download") }
                            }
                            // Only the Idle stage offers the first download; Failed offers the
                            // same call under a retry label.
                            UpdateDownloadState.Idle -> {
                                Button(
                                    onClick = { context.startAppUpdate(current.info) },
                                    modifier = Modifier.padding(top = 6.dp),
                                ) { Text("Download & install") }
                                Text(
                                    "Downloads in the background, then opens the installer when ready.",
                                    color = mutedForeground, fontSize = 11.5.sp,
                                )
                            }
                        }
                    }
                }
            }

            // Sits outside the when, so it is available in every state, Checking included; it
            // re-runs the check but leaves the download state untouched.
            TextButton(
                onClick = ::refresh,
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Check again") }
        }
    }
}

/**
 * Draws the text and bar for a single download state and holds no state of its own; the caller's
 * modifier is applied to the outer column.
 */
@Composable
fun UpdateDownloadProgress(
    state: UpdateDownloadState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (state) {
            is UpdateDownloadState.Downloading -> {
                // Copied to a local so the null check below smart-casts it, since a property of
                // another class can't be smart-cast.
                val percent = state.percent
                Text("Downloading v${state.version}…", color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp, fontWeight = FontWeight.Medium)
                if (percent != null) {
                    // The bar expects a fraction from 0 to 1, so a percent of 42 becomes 0.42; the
                    // lambda form reads it when the bar draws.
                    LinearProgressIndicator(
                        progress = { percent / 100f },
                        modifier = Modifier
                            .fillMaxWidth(),
                        color = primary,
                    )
                    // Byte counts become whole mebibytes, so written 15_728_640 of total
                    // 52_428_800 at 30 percent reads "30% · 15 of 50 MB".
                    Text(
                        "$percent% · ${state.written / 1024 / 1024} of " +
                            "${state.total / 1024 / 1024} MB",
                        color = mutedForeground, fontSize = 12.sp,
                    )
                } else {
                    // No percentage known yet — show an indeterminate bar.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = primary,
                    )
                    // A null percent is treated as the download not having reported progress yet,
                    // shown with an indeterminate bar.
                    Text("Starting download…", color = mutedForeground, fontSize = 12.sp)
                }
            }
            is UpdateDownloadState.Ready -> {
                Text("Download complete", color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The Install button this text refers to is drawn by UpdateScreen for the same
                // Ready state, not by this composable.
                Text(
                    "The installer should open now. If it didn't, tap Install.",
                    color = mutedForeground, fontSize = 12.sp,
                )
            }
            is UpdateDownloadState.Failed -> {
                Text("Download failed", color = destructive,
                    fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("Check your connection and try again.", color = mutedForeground, fontSize = 12.sp)
            }
            // Idle draws nothing and leaves an empty column; UpdateScreen does not call this for
            // Idle in any case.
            UpdateDownloadState.Idle -> Unit
        }
    }
}

/**
 * States of the app update check.
 *
 * The when over this sealed type has no else branch, so adding a state forces every branch list to
 * be updated.
 */
private sealed interface UpdateUiState {
    /**
     * The initial state, and the one refresh sets while a check is in flight.
     */
    data object Checking : UpdateUiState
    /**
     * Set when checkForUpdates returns null.
     */
    data object UpToDate : UpdateUiState

    /**
     * The UpdateInfo carried here supplies the version, size and notes shown in the card, and is
     * what startAppUpdate receives for downloads and retries.
     */
    data class Available(val info: UpdateInfo) : UpdateUiState
}
