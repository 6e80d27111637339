/*
 * Drives MainActivity the way a user would, through Compose semantics under Robolectric, against
 * the local news site: the feed, category chips, loading on scroll, a failed load with retry, the
 * theme switch, search, the article screen, the notification prompt and both settings sections.
 * Expected titles come from Api when each test instance is built, so every wait compares the
 * screen with what the site serves. Tests that point tellevel.origin at a dead address leave
 * restoring it to restoreOrigin.
 */
package com.tellevel.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tellevel.app.data.Api
import com.tellevel.app.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as a user drives it: launched from the launcher against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val origin = Site.origin
    /**
     * Initialised after origin, so the site is running and tellevel.origin is set before this
     * fetch; 50 is enough to include the last article the paging test scrolls to.
     */
    private val articles = runBlocking { Api.articles(limit = 50).items }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs after each test, so a test that fails while the origin is redirected still leaves the
     * property on the site for the next one.
     */
    @After
    fun restoreOrigin() {
        System.setProperty("tellevel.origin", origin)
    }

    /**
     * Polls the semantics tree until a node shows the text, failing after 15 seconds; substring
     * lets a message be found by its opening words.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds the feed as the list that scrolls by index and holds a card showing "min read", which
     * tells it apart from other scrollable nodes.
     */
    private fun feedList(): SemanticsNodeInteraction =
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("min read", substring = true)))

    /**
     * Blocks on WorkManager's future and keeps only the states, so one queued job under the unique
     * name reads as [ENQUEUED].
     */
    private fun uniqueWork(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun startOpensTheFeedWithTheNewestAsLeadAndSchedulesTheWorkers() {
        assertTrue(app is TelleVelApp)
        waitForText(articles[0].title)
        feedList().performScrollToIndex(1).performScrollToNode(hasText(articles[1].title))
        // Starting the app must already have created the new_articles channel and enqueued both
        // jobs under their unique names.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("new_articles"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueWork("swn-new-articles"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueWork("swn-update-check"))
    }

    @Test
    fun aCategoryChipFiltersTheFeed() {
        waitForText(articles[0].title)
        rule.onNodeWithText("Science").performClick()
        val science = articles.filter { it.category == "Science" }
        // Waits for the newest article to vanish as well as for the first Science article to show,
        // so the unfiltered list still on screen cannot pass; this holds only while the newest
        // article is not in Science.
        rule.waitUntil(15_000) {
            rule.onAllNodesWithText(articles[0].title).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText(science[0].title).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("All").performClick()
        waitForText(articles[0].title)
    }

    @Test
    fun scrollingNearTheEndLoadsTheNextPage() {
        waitForText(articles[0].title)
        // The fetch must hold more than ten articles, so the last one lies past index 9 and
        // reaching it needs the feed to load further.
        assertTrue(articles.size > 10)
        feedList().performScrollToIndex(9)
        rule.waitUntil(15_000) {
            // performScrollToNode throws while the node is not in the list yet, so runCatching
            // turns each miss into another poll.
            runCatching { feedList().performScrollToNode(hasText(articles.last().title)) }.isSuccess
        }
    }

    @Test
    fun aFailedLoadShowsItsMessageAndRetryAndPullToRefreshReload() {
        waitForText(articles[0].title)
        System.setProperty("tellevel.origin", "http://127.0.0.1:9") // nothing listens there
        // Swiping down on the feed is the pull to refresh; with the origin redirected, the refresh
        // fails and its message must show.
        feedList().performTouchInput { swipeDown() }
        waitForText("Could not reach the site", substring = true)
        // Restored before Retry, so the retry reloads the feed from the site.
        System.setProperty("tellevel.origin", origin)
        rule.onNodeWithText("Retry").performClick()
        waitForText(articles[0].title)
    }

    @Test
    fun theThemeToggleSwitchesAtOnceAndSurvivesARestart() {
        rule.onNodeWithContentDescription("Dark theme").performClick()
        rule.onNodeWithContentDescription("Light theme").assertExists()
        assertTrue(Prefs(app).darkTheme)
        rule.activityRule.scenario.recreate()
        rule.activityRule.scenario.onActivity { assertTrue(it.darkTheme) }
        rule.onNodeWithContentDescription("Light theme").performClick()
        assertFalse(Prefs(app).darkTheme)
    }

    @Test
    fun searchFindsArticlesABlankQueryClearsAndBackReturns() {
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNodeWithText("Type to search the articles.").assertExists()
        val hit = articles.first { "quiet" in it.title.lowercase() }
        // Typed in capitals while the hit was found in lower case, so the search must ignore case.
        rule.onNode(hasSetTextAction()).performTextInput("QUIET")
        waitForText(hit.title)
        rule.onNode(hasSetTextAction()).performTextClearance()
        waitForText("Type to search the articles.")
        rule.onNode(hasSetTextAction()).performTextInput("zzzz")
        waitForText("No articles match", substring = true)
        Espresso.pressBack()
        waitForText(articles[0].title)
    }

    @Test
    fun tappingACardOpensTheArticleWithItsBody() {
        // Fetched in full for its body; waiting on the body's first line shows that the article
        // screen, not just the card, is open.
        val lead = runBlocking { Api.article(articles[0].slug) }
        waitForText(lead.title)
        rule.onNodeWithText(lead.title).performClick()
        waitForText(lead.body.lines().first())
        rule.onNodeWithContentDescription("Open in browser").performClick()
        val opened = shadowOf(app).nextStartedActivity
        // The browser link is built from the origin and the slug.
        assertEquals("$origin/article/${lead.slug}", opened.dataString)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Search").assertExists()
    }

    @Test
    fun theNotificationPromptAsksOnceThenStaysHidden() {
        // Allow must request only POST_NOTIFICATIONS and hide the prompt; the flag is then cleared
        // and the activity recreated to bring the prompt back for Not now, and a further recreate
        // shows that this answer is kept too.
        rule.onNodeWithText("Allow").performClick()
        rule.onNodeWithText("Allow").assertDoesNotExist()
        rule.activityRule.scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission.requestedPermissions
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        }
        Prefs(app).askedNotificationPermission = false
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("Not now").assertDoesNotExist()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Get a notification", substring = true).assertDoesNotExist()
    }

    @Test
    fun settingsNotificationRowsCheckSyncAndOpenAndroidSettings() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Check for new articles now").performClick()
        waitForText("Notifications are set up. New articles will appear here.")
        rule.onNodeWithText("Manage in Android settings").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Toggle order on this screen: 0 is notifications, 1 is dark theme. Off sets the
        // preference and cancels the new-article job; on enqueues it again and asks for
        // POST_NOTIFICATIONS once more.
        rule.onAllNodes(isToggleable())[0].performClick()
        assertFalse(Prefs(app).notificationsOn)
        assertEquals(listOf(WorkInfo.State.CANCELLED), uniqueWork("swn-new-articles"))
        rule.onAllNodes(isToggleable())[0].performClick()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueWork("swn-new-articles"))
        rule.activityRule.scenario.onActivity {
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.activityRule.scenario.onActivity { assertTrue(it.darkTheme) }
    }

    @Test
    fun settingsUpdateRowsSyncCheckAndOpenTheSite() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // Toggle 2 is automatic updates, scrolled into view first; turning it off cancels the
        // update-check job.
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        assertFalse(Prefs(app).autoUpdate)
        assertEquals(listOf(WorkInfo.State.CANCELLED), uniqueWork("swn-update-check"))
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        // The site signs its manifest with a key it generates at start, which the app's key does
        // not match, so a manual check ends in this refusal.
        waitForText("The update manifest's signature does not verify, so it was refused.")
        rule.onNodeWithText("Open the website").performScrollTo().performClick()
        val site = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals(origin, site.dataString)
    }
}
