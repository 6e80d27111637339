/*
 * Hosts every screen in one Compose navigation graph with four routes: feed, search,
 * article/{slug} and settings. onCreate loads Prefs first, because the theme, the system bar
 * styling, the notification prompt and the update check all read it. It then records any article
 * slug from the launching intent and builds the UI. The theme and prompt flags are Compose state,
 * so changing them recomposes the screens that read them. Later intents arrive through onNewIntent
 * and reuse the same slug and update paths.
 */
package com.tellevel.app

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.tellevel.app.data.Prefs
import com.tellevel.app.ui.article.ArticleScreen
import com.tellevel.app.ui.feed.FeedScreen
import com.tellevel.app.ui.feed.FeedViewModel
import com.tellevel.app.ui.feed.SearchScreen
import com.tellevel.app.ui.settings.SettingsScreen
import com.tellevel.app.ui.theme.AppTheme
import com.tellevel.app.update.AppUpdate
import kotlinx.coroutines.launch

/**
 * Single-activity host. Owns the theme (light default), deep-link/notification routing into
 * the article reader, and requesting notification permission the first time it needs it.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned at the start of onCreate; as a lateinit property, reading it before then throws, so
     * every member that uses prefs must run from onCreate onward.
     */
    lateinit var prefs: Prefs
        private set

    /**
     * Held in Compose state so AppTheme and every screen given dark recompose when setDark changes
     * it; onCreate replaces the starting false with the stored preference.
     */
    var darkTheme by mutableStateOf(false)
        private set

    /** Article slug pending navigation once the NavHost exists. */
    private var pendingSlug by mutableStateOf<String?>(null)

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the activity result API requires. After the user answers, the prompt flag is
     * recomputed; it turns false once the permission is granted or the asked flag is set.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            showNotifyPrompt = needsNotifyPrompt()
        }

    var showNotifyPrompt by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        darkTheme = prefs.darkTheme
        applySystemBars()

        // Read before setContent so the LaunchedEffect below can navigate as soon as the graph
        // exists.
        pendingSlug = slugFrom(intent)
        showNotifyPrompt = needsNotifyPrompt()
        // Only an intent carrying a true install_update extra makes this a manual check; a missing
        // intent or extra falls back to the throttled automatic check.
        maybeUpdate(manual = intent?.getBooleanExtra("install_update", false) == true)

        setContent {
            AppTheme(darkTheme = darkTheme) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val nav = rememberNavController()

                    // Open an article that came from a notification / link once the NavHost is up.
                    val slug = pendingSlug
                    // Keyed on the slug, so a new value from onNewIntent restarts the effect.
                    // Clearing pendingSlug first turns the key into null, so the rerun does
                    // nothing and the same article is not opened twice. launchSingleTop keeps a
                    // second copy from stacking when that route is already on top.
                    LaunchedEffect(slug) {
                        if (slug != null) {
                            pendingSlug = null
                            nav.navigate("article/$slug") { launchSingleTop = true }
                        }
                    }

                    NavHost(navController = nav, startDestination = "feed") {
                        composable("feed") {
                            // Distinct keys give feed and search separate FeedViewModel instances,
                            // one with searchMode false and one with true.
                            val vm: FeedViewModel = viewModel(key = "feed") { FeedViewModel(searchMode = false) }
                            // Both prompt buttons set askedNotificationPermission and hide the
                            // prompt, so needsNotifyPrompt returns false from then on; only Allow
                            // goes on to the system dialog.
                            FeedScreen(
                                vm = vm,
                                dark = darkTheme,
                                onToggleTheme = { setDark(!darkTheme) },
                                onOpenArticle = { a -> nav.navigate("article/${a.slug}") },
                                onSearch = { nav.navigate("search") },
                                onSettings = { nav.navigate("settings") },
                                showNotifyPrompt = showNotifyPrompt,
                                onAllowNotifications = {
                                    prefs.askedNotificationPermission = true
                                    showNotifyPrompt = false
                                    requestNotificationPermission()
                                },
                                onDismissPrompt = {
                                    prefs.askedNotificationPermission = true
                                    showNotifyPrompt = false
                                },
                            )
                        }
                        composable("search") {
                            val vm: FeedViewModel = viewModel(key = "search") {
                                FeedViewModel(searchMode = true)
                            }
                            SearchScreen(
                                vm = vm,
                                onOpenArticle = { a -> nav.navigate("article/${a.slug}") },
                                onBack = { nav.popBackStack() },
                            )
                        }
                        composable(
                            route = "article/{slug}",
                            arguments = listOf(navArgument("slug") { type = NavType.StringType }),
                        ) { entry ->
                            val slug = entry.arguments?.getString("slug") ?: ""
                            // A missing slug argument reaches ArticleScreen as an empty string.
                            // When there is no earlier entry to pop, back finishes the activity
                            // instead of leaving an empty host.
                            ArticleScreen(
                                slug = slug,
                                dark = darkTheme,
                                onBack = { if (!nav.popBackStack()) finish() },
                            )
                        }
                        composable("settings") {
                            // The test action only requests permission, so below Android 13 it
                            // does nothing.
                            SettingsScreen(
                                darkTheme = darkTheme,
                                onDarkTheme = { setDark(it) },
                                onRequestNotificationPermission = { requestNotificationPermission() },
                                onBack = { nav.popBackStack() },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent without a slug leaves any pending slug in place; one with a slug replaces
        // it, and the LaunchedEffect then navigates.
        slugFrom(intent)?.let { pendingSlug = it }
        if (intent.getBooleanExtra("install_update", false)) maybeUpdate(manual = true)
    }

    /**
     * Background update check. A manual request (`manual = true`, from the update
     * notification) always checks and reports the result; otherwise it only runs when
     * auto-update is on and the 6-hour throttle has elapsed.
     */
    private fun maybeUpdate(manual: Boolean) {
        val now = System.currentTimeMillis()
        if (!manual) {
            if (!prefs.autoUpdate) return
            // 6 * 60 * 60 * 1000 = 21,600,000 ms. If the last check was at 1,000,000, automatic
            // checks are skipped until now reaches 22,600,000.
            if (now - prefs.lastUpdateCheck < 6 * 60 * 60 * 1000L) return
        }
        // Saved before the network work starts, so a check that returns nothing or throws still
        // resets the throttle.
        prefs.lastUpdateCheck = now
        // lifecycleScope cancels this work if the activity is destroyed.
        lifecycleScope.launch {
            try {
                val update = AppUpdate.checkForNewer(this@MainActivity)
                // Null means no newer version was found; only a manual request tells the user.
                if (update == null) {
                    if (manual) toast("You have the latest version.")
                    return@launch
                }
                toast("Downloading version ${update.versionName}…")
                AppUpdate.downloadAndInstall(this@MainActivity, update)
            } catch (e: Exception) {
                // Failures of automatic checks are dropped silently; manual requests show the
                // exception message, or a generic text when the message is null.
                if (manual) toast(e.message ?: "Could not update.")
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Sets the state so the UI recomposes, persists the choice so the next onCreate restores it,
     * then restyles the bars to match.
     */
    fun setDark(on: Boolean) {
        darkTheme = on
        prefs.darkTheme = on
        applySystemBars()
    }

    private fun applySystemBars() {
        // Transparent status/nav bars so content can run edge-to-edge; icon darkness follows theme.
        val style = if (darkTheme) {
            // The dark style keeps bar icons light over a dark theme; the light style gives dark
            // icons. Both leave the bar backgrounds transparent.
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    private fun needsNotifyPrompt(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false // no runtime permission
        // No prompt when notifications are off in prefs or the user was already asked, even if the
        // permission is still missing.
        if (!prefs.notificationsOn) return false
        if (prefs.askedNotificationPermission) return false
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The answer comes back through the askNotifications callback, not as a return value.
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun slugFrom(intent: Intent?): String? {
        intent ?: return null
        // An explicit slug extra, as a notification might carry, takes precedence over the
        // intent's data URI.
        intent.getStringExtra("slug")?.let { return it }
        val data: Uri = intent.data ?: return null
        // Link shape: .../article/<slug>
        val path = data.pathSegments
        // For a path /article/my-story the segments are [article, my-story], so my-story is
        // returned; /news/article/x returns null because the first segment must be article.
        if (path.size >= 2 && path[0] == "article") return path[1]
        return null
    }
}
