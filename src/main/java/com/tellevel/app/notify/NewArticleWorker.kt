/*
 * Polls for newly published articles and posts one local notification for each. sync schedules or
 * cancels a unique periodic job to match the notificationsOn setting. Each run calls check, which
 * fetches the newest page, lets decide compare it with the stored baseline, saves the new baseline
 * and then posts through post. The notification channel must exist before post runs, because
 * Android 8 and later does not show notifications on a missing channel.
 */
package com.tellevel.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.tellevel.app.MainActivity
import com.tellevel.app.R
import com.tellevel.app.data.Api
import com.tellevel.app.data.Article
import com.tellevel.app.data.Prefs
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Checks for newly published articles every ~15 minutes and posts a local
 * notification per new article.
 */
class NewArticleWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    /**
     * Any exception, such as a failed fetch, makes WorkManager rerun the job later with backoff;
     * the status text from check is discarded here.
     */
    override suspend fun doWork(): Result = try {
        check(applicationContext)
        Result.success()
    } catch (e: Exception) {
        Result.retry()
    }

    companion object {
        private const val UNIQUE = "swn-new-articles"
        const val CHANNEL = "new_articles"
        const val EXTRA_SLUG = "slug"

        /** (Re)schedule periodic work to match the current settings. */
        fun sync(ctx: Context) {
            val wm = WorkManager.getInstance(ctx.applicationContext)
            // Turning notifications off cancels the schedule outright, so calling this after every
            // settings change keeps the job in step.
            if (!Prefs(ctx).notificationsOn) {
                wm.cancelUniqueWork(UNIQUE)
                return
            }
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work, and
            // the network constraint can delay a run further.
            val req = PeriodicWorkRequestBuilder<NewArticleWorker>(15, TimeUnit.MINUTES)
                // Only run while a network connection is available.
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP makes this idempotent: enabling twice can't double-schedule.
            wm.enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }

        fun createChannel(ctx: Context) {
            val ch = NotificationChannel(
                CHANNEL,
                ctx.getString(R.string.channel_new_articles),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = ctx.getString(R.string.channel_new_articles_desc)
            }
            ctx.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(ch)
        }

        /**
         * One check: fetch the newest page, advance the baseline, and post
         * notifications if allowed. Returns a human-readable status.
         */
        suspend fun check(ctx: Context): String {
            // Because the fetch comes first, a network error throws before the baseline changes,
            // so the retried run compares against the same baseline and nothing is lost.
            val prefs = Prefs(ctx)
            // Fetch BEFORE touching the baseline.
            val page = Api.articles(page = 1, limit = 10)

            val decision = decide(page.items, prefs.lastSeenPublishedAt)
            // Record the high-water mark even if we can't notify, so granting
            // permission later doesn't replay a backlog.
            prefs.lastSeenPublishedAt = decision.newBaseline

            if (decision.announce.isEmpty()) {
                return if (decision.firstRun) "Notifications are set up. New articles will appear here."
                else "No new articles."
            }
            // The count is still reported when notifications are blocked, even though the baseline
            // has already moved past these articles.
            if (!canNotify(ctx)) {
                return "${decision.announce.size} new, but notifications are blocked for this app."
            }
            decision.announce.forEach { post(ctx, it) }
            return "${decision.announce.size} new article(s)."
        }

        /** Enabled system-wide AND (on 13+) POST_NOTIFICATIONS granted. */
        private fun canNotify(ctx: Context): Boolean {
            if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
            // From API 33, posting also needs the POST_NOTIFICATIONS runtime permission on top of
            // the system-wide switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        ctx, Manifest.permission.POST_NOTIFICATIONS,
                    ) != PermissionChecker.PERMISSION_GRANTED
                ) return false
            }
            return true
        }

        private suspend fun post(ctx: Context, a: Article) {
            // The hash of the article id is the request code, so each article gets its own
            // PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite another
            // notification's slug extra.
            val open = PendingIntent.getActivity(
                ctx,
                a.id.hashCode(),
                Intent(ctx, MainActivity::class.java)
                    .putExtra(EXTRA_SLUG, a.slug)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // A missing cover URL or a failed load leaves cover null, which selects the plain text
            // style below.
            val cover = a.coverUrl?.let { loadBitmap(ctx, it) }
            val b = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(a.title)
                .setContentText(a.excerpt)
                .setSubText(a.category)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            if (cover != null) {
                b.setLargeIcon(cover)
                // Clearing the big large icon hides the thumbnail while the notification is
                // expanded, so the cover is not shown twice.
                b.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(cover)
                        .bigLargeIcon(null as Bitmap?)
                )
            } else {
                b.setStyle(NotificationCompat.BigTextStyle().bigText(a.excerpt))
            }

            try {
                // The notification id is the same hash, so posting the same article again replaces
                // its notification instead of adding another.
                NotificationManagerCompat.from(ctx).notify(a.id.hashCode(), b.build())
            } catch (e: SecurityException) {
                // Raced with permission revocation — skip rather than crash.
            }
        }

        private suspend fun loadBitmap(ctx: Context, url: String): Bitmap? {
            // Hardware bitmaps are turned off because a notification needs an ordinary bitmap it
            // can hand to the system, and the size caps the decoded image at 1024 by 512.
            val req = ImageRequest.Builder(ctx)
                .data(url)
                .size(1024, 512)
                .allowHardware(false)
                .build()
            val result = ImageLoader(ctx).execute(req)
            // Any non-success result, or a drawable that isn't a BitmapDrawable, gives null.
            return ((result as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap
        }
    }
}

/*
 * Picks which fetched articles to announce since a stored publish-time watermark and returns them
 * with the next watermark; articles whose publishedAt doesn't parse as an Instant are ignored.
 */
const val MAX_PER_CHECK = 3

fun decide(latest: List<Article>, lastSeen: String): Decision {
    val stamped = latest.mapNotNull { a ->
        runCatching { Instant.parse(a.publishedAt) }.getOrNull()?.let { a to it }
    }
    val newest = stamped.maxByOrNull { it.second }?.first

    val seen = runCatching { Instant.parse(lastSeen) }.getOrNull()
    if (seen == null) {
        // No usable watermark yet: record the newest but notify nothing.
        return Decision(emptyList(), newest?.publishedAt ?: lastSeen, true)
    }

    // chronological, capped at the N newest — anything older is silently skipped.
    val fresh = stamped.filter { it.second.isAfter(seen) }
        .sortedBy { it.second }
    val toNotify = fresh
        .takeLast(MAX_PER_CHECK)
        .map { it.first }
    // Five fresh articles yield the last three and a watermark at the fifth; none fresh keeps
    // lastSeen.
    return Decision(toNotify, fresh.lastOrNull()?.first?.publishedAt ?: lastSeen, false)
}
