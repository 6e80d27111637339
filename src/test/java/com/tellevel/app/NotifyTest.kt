/*
 * Tests the new-article check in two parts. decide takes a list and the last-seen published time
 * and picks what to announce and the next watermark. NewArticleWorker fetches the latest articles,
 * posts one notification for each and stores the watermark in Prefs.
 */
package com.tellevel.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.tellevel.app.data.Api
import com.tellevel.app.data.Article
import com.tellevel.app.data.Prefs
import com.tellevel.app.notify.Decision
import com.tellevel.app.notify.NewArticleWorker
import com.tellevel.app.notify.decide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** New-article notifications: what is new since the watermark, and what a run posts. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val origin = Site.origin
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val posted get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    private val latest = runBlocking { Api.articles(page = 1, limit = 10).items }

    /**
     * A bare article published at midnight on day `day` of one month; the date is built from one
     * digit, so day must stay within 1..9.
     */
    private fun article(day: Int) = Article(day.toLong(), "s$day", "t$day", "", null, null, null, "2026-01-0${day}T00:00:00Z", 1)

    /** Runs the worker off the main thread, as WorkManager does, while the main looper keeps going. */
    private fun run(): Result {
        val work = CoroutineScope(Dispatchers.IO).async { TestListenableWorkerBuilder<NewArticleWorker>(ctx).build().doWork() }
        // Idles the main looper every 20 ms until doWork ends; getCompleted is read only after
        // that, since it throws on an unfinished Deferred and needs the opt-in above.
        while (!work.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return work.getCompleted()
    }

    @Test
    fun decideRecordsOnTheFirstRunThenAnnouncesTheThreeNewestOldestFirst() {
        val five = (1..5).map(::article)
        // An empty watermark counts as a first run: nothing is announced, the newest time is
        // recorded and the flag is true.
        assertEquals(Decision(emptyList(), five[4].publishedAt, true), decide(five, ""))
        // The five articles in reverse order plus an unparsable sixth: with a watermark before all
        // of them, only days 3, 4 and 5 are announced, oldest first, and day 5 becomes the
        // watermark.
        val later = decide(five.reversed() + article(6).copy(publishedAt = "yesterday"), "2025-12-31T00:00:00Z")
        assertEquals(Decision(five.subList(2, 5), five[4].publishedAt, false), later)
        assertEquals(Decision(emptyList(), five[4].publishedAt, false), decide(five, five[4].publishedAt))
    }

    @Test
    fun aRunPostsOneNotificationPerNewArticleWhoseTapOpensIt() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Four articles are newer than the fifth newest, yet only three notifications are
        // expected.
        Prefs(ctx).lastSeenPublishedAt = latest[4].publishedAt
        assertEquals(Result.success(), run())
        assertEquals(latest[0].publishedAt, Prefs(ctx).lastSeenPublishedAt)
        val fresh = latest.take(3)
        assertEquals(fresh.map { it.title }.toSet(), posted.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        assertTrue(posted.all { it.extras.containsKey(Notification.EXTRA_PICTURE) }) // the cover came through Coil
        // The tap's saved intent must target MainActivity with one of the fresh slugs.
        val tap = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getStringExtra("slug") in fresh.map { it.slug })
    }

    @Test
    fun blockedNotificationsAreCountedNotPostedAndAFailedFetchRetries() {
        // Two articles are newer than the third newest; the permission is not granted here, so
        // check counts them and posts nothing, yet it still advances the watermark, as the last
        // assertion shows.
        Prefs(ctx).lastSeenPublishedAt = latest[2].publishedAt
        assertEquals("2 new, but notifications are blocked for this app.", runBlocking { NewArticleWorker.check(ctx) })
        assertTrue(posted.isEmpty())
        System.setProperty("tellevel.origin", "http://127.0.0.1:9")
        try {
            // An unreachable site makes the run ask for a retry and leaves the watermark where
            // check put it.
            assertEquals(Result.retry(), run())
        } finally {
            System.setProperty("tellevel.origin", origin)
        }
        assertEquals(latest[0].publishedAt, Prefs(ctx).lastSeenPublishedAt)
    }
}
