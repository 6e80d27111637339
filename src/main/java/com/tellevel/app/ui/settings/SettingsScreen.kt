/*
 * Renders the settings page as one scrolling column of list rows grouped under section labels for
 * notifications, appearance, updates and about. The notification and auto-update switches each
 * keep a local Compose copy of a Prefs value, write every change back to Prefs, then call the
 * matching worker's sync. Two rows launch coroutines in the composition's scope: a manual article
 * check, and a two-step update flow where one tap checks for a newer version and a later tap
 * downloads and installs it. Dark theme is not stored here; the caller owns that value and
 * receives changes through onDarkTheme.
 */
package com.tellevel.app.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.tellevel.app.BuildConfig
import com.tellevel.app.data.Api
import com.tellevel.app.data.Prefs
import com.tellevel.app.notify.NewArticleWorker
import com.tellevel.app.update.AppUpdate
import com.tellevel.app.update.AvailableUpdate
import com.tellevel.app.update.UpdateWorker
import kotlinx.coroutines.launch

/**
 * The caller supplies the dark-theme value and its handler, a permission request and back
 * navigation; every other piece of state is held with remember and starts over when the screen
 * leaves the composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    darkTheme: Boolean,
    onDarkTheme: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Built once per composition and reused across recompositions, so the initial switch values
    // below are read from it only on first composition.
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()

    // Read from Prefs once; after that only this screen's switch handler keeps the two in step, so
    // Prefs changes made elsewhere while the screen is open are not shown.
    var notify by remember { mutableStateOf(prefs.notificationsOn) }
    // checking disables the manual-check row and shows progress, and checkResult holds the last
    // outcome message, or null before any check.
    var checking by remember { mutableStateOf(false) }
    var checkResult by remember { mutableStateOf<String?>(null) }
    var autoUpdate by remember { mutableStateOf(prefs.autoUpdate) }
    var checkingUpdate by remember { mutableStateOf(false) }
    // Set only from a check result; once non-null it turns the update row from a check into an
    // install, and it stays set after an install attempt.
    var availableUpdate by remember { mutableStateOf<AvailableUpdate?>(null) }
    var updateResult by remember { mutableStateOf<String?>(null) }
    // Shared by every row so the list blends with the page background instead of using the default
    // container colour.
    val colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton({ onBack() }) { Icon(Icons.Default.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            SectionLabel("Notifications")
            // Toggling stores the new value in local state and Prefs before calling
            // NewArticleWorker.sync; permission is requested only when switching on.
            ListItem(
                headlineContent = { Text("New articles") },
                supportingContent = {
                    Text(
                        "A silent banner appears when new articles are published. You can allow sound and pop-ups for it in Android's app settings."
                    )
                },
                trailingContent = {
                    Switch(
                        checked = notify,
                        onCheckedChange = { on ->
                            notify = on
                            prefs.notificationsOn = on
                            NewArticleWorker.sync(context)
                            if (on) onRequestNotificationPermission()
                        },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = MaterialTheme.colorScheme.primary
                        )
                    )
                },
                colors = colors
            )
            // Clickable only while notifications are on and no check is running, which also stops
            // a double tap from starting two overlapping checks.
            ListItem(
                headlineContent = { Text("Check for new articles now") },
                supportingContent = {
                    Text(
                        when {
                            // Order matters: progress text wins over a stale result, and the
                            // default text appears only before the first check.
                            checking -> "Checking…"
                            // The !! is needed because checkResult is a delegated var, so the null
                            // test above does not smart-cast it.
                            checkResult != null -> checkResult!!
                            else -> "The app also checks every 15 minutes."
                        }
                    )
                },
                modifier = Modifier.clickable(enabled = notify && !checking) {
                    // Set before launching so the row disables on the next recomposition, even
                    // before the coroutine starts.
                    checking = true
                    scope.launch {
                        // The string returned by check becomes the shown message; a thrown
                        // exception becomes a message built from its text instead.
                        checkResult = try {
                            NewArticleWorker.check(context)
                        } catch (e: Exception) {
                            "Could not reach the site: ${e.message}"
                        }
                        // Reached after both success and failure because the catch yields a value
                        // rather than rethrowing, which re-enables the row.
                        checking = false
                    }
                },
                colors = colors
            )
            ListItem(
                headlineContent = { Text("Manage in Android settings") },
                supportingContent = {
                    Text("Sound, pop-up banners and lock-screen behavior are controlled by Android.")
                },
                modifier = Modifier.clickable {
                    // Opens the system notification settings page for this app, selected by
                    // package name through EXTRA_APP_PACKAGE.
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    )
                },
                colors = colors
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SectionLabel("Appearance")
            // The switch forwards onDarkTheme directly, so it shows the new position only after
            // the caller updates darkTheme.
            ListItem(
                headlineContent = { Text("Dark theme") },
                trailingContent = {
                    Switch(
                        checked = darkTheme,
                        onCheckedChange = onDarkTheme,
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = MaterialTheme.colorScheme.primary
                        )
                    )
                },
                colors = colors
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SectionLabel("Updates")
            // Follows the notification switch's pattern: local state first, then Prefs, then
            // UpdateWorker.sync.
            ListItem(
                headlineContent = { Text("Automatically check for updates") },
                supportingContent = {
                    Text(
                        "When on, the app checks for a newer version in the background " +
                        "and shows a banner here. Nothing is ever downloaded or installed " +
                        "without your approval."
                    )
                },
                trailingContent = {
                    Switch(
                        checked = autoUpdate,
                        onCheckedChange = { on ->
                            autoUpdate = on
                            prefs.autoUpdate = on
                            UpdateWorker.sync(context)
                        },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = MaterialTheme.colorScheme.primary
                        )
                    )
                },
                colors = colors
            )
            // One row serves two actions chosen by availableUpdate: null means check for a newer
            // version, non-null means install that version.
            ListItem(
                headlineContent = {
                    Text(if (availableUpdate != null) "Install update" else "Check for updates")
                },
                supportingContent = {
                    Text(updateResult ?: "Installed: version ${BuildConfig.VERSION_NAME}")
                },
                modifier = Modifier.clickable(enabled = !checkingUpdate) {
                    // Keeps the row disabled for the whole check or download so a second tap
                    // cannot start another.
                    checkingUpdate = true
                    scope.launch {
                        try {
                            // Copied to a local val so the smart cast to non-null holds across the
                            // suspending download call.
                            val pending = availableUpdate
                            if (pending != null) {
                                updateResult = "Downloading version ${pending.versionName}…"
                                AppUpdate.downloadAndInstall(context, pending)
                                // Shown once downloadAndInstall returns, meaning Android has been
                                // asked to confirm the install, not that it has finished.
                                updateResult = "Confirm the install when Android asks."
                            } else {
                                updateResult = "Checking…"
                                val update = AppUpdate.checkForNewer(context)
                                // The timestamp is stored only when checkForNewer returns without
                                // throwing, so a failed check leaves the previous check time in
                                // place.
                                prefs.lastUpdateCheck = System.currentTimeMillis()
                                availableUpdate = update
                                // For example, a result whose versionName is 0.2.4 shows "Version
                                // 0.2.4 is available. Tap to install." and relabels the row
                                // "Install update".
                                updateResult = if (update == null) {
                                    "You have the latest version."
                                } else {
                                    "Version ${update.versionName} is available. Tap to install."
                                }
                            }
                        } catch (e: Exception) {
                            // Covers both branches; a failed download leaves availableUpdate set,
                            // so the next tap tries the install again.
                            updateResult = e.message ?: "Could not check for updates."
                        }
                        // Reached after success or a caught failure, re-enabling the row.
                        checkingUpdate = false
                    }
                },
                colors = colors
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SectionLabel("About")
            ListItem(
                headlineContent = { Text("Superweapon News ${Api.origin.removePrefix("https://")}") },
                supportingContent = { Text("Open the website") },
                modifier = Modifier.clickable {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Api.origin)))
                },
                colors = colors
            )
            ListItem(
                headlineContent = { Text("Version") },
                supportingContent = { Text(BuildConfig.VERSION_NAME) },
                colors = colors
            )
        }
    }
}

/**
 * Draws a section heading in the primary colour, with extra top space to set it apart from the
 * divider above.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge
    )
}
