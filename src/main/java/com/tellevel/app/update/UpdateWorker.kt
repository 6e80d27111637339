/*
 * Checks for a newer release in the background while auto-update is on, and posts one
 * notification per new version. Tapping it opens MainActivity with install_update, which runs the
 * manual check and install; nothing is downloaded before that tap.
 */
package com.tellevel.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.tellevel.app.MainActivity
import com.tellevel.app.R
import com.tellevel.app.data.Prefs
import com.tellevel.app.notify.NewArticleWorker
import java.util.concurrent.TimeUnit

/**
 * Each run looks for a newer release and notifies at most once per version code, which is recorded
 * in Prefs.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = try {
        val update = AppUpdate.checkForNewer(applicationContext)
        val prefs = Prefs(applicationContext)
        // notifiedUpdateCode makes each version notify only once: with 41 stored, an update of 42
        // notifies and stores 42, while a later run that sees 42 again stays silent.
        if (update != null && update.versionCode > prefs.notifiedUpdateCode) {
            notify(applicationContext, update)
            // Stored even when notify swallowed a SecurityException, since notify returns normally
            // in that case.
            prefs.notifiedUpdateCode = update.versionCode
        }
        Result.success()
    } catch (e: Exception) {
        // Any exception, such as a failed network check, asks WorkManager to run this work again
        // later with backoff.
        Result.retry()
    }

    companion object {
        private const val UNIQUE = "swn-update-check"
        private const val NOTIFICATION_ID = 0x5e1f

        /** Schedules the periodic check while auto-update is on, cancels it when off. */
        fun sync(ctx: Context) {
            val wm = WorkManager.getInstance(ctx.applicationContext)
            // Turning auto-update off cancels any scheduled check by its unique name.
            if (!Prefs(ctx).autoUpdate) {
                wm.cancelUniqueWork(UNIQUE)
                return
            }
            val req = PeriodicWorkRequestBuilder<UpdateWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an already scheduled check and its timing alone, so sync running at
            // every app start does not reset the six-hour period.
            wm.enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        private fun notify(ctx: Context, u: AvailableUpdate) {
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
            // CLEAR_TOP clears any activities above MainActivity in its task.
            val open = PendingIntent.getActivity(
                ctx,
                NOTIFICATION_ID,
                Intent(ctx, MainActivity::class.java)
                    .putExtra("install_update", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Posts on the new-articles channel that TelleVelApp creates at startup.
            val n = NotificationCompat.Builder(ctx, NewArticleWorker.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Update available")
                .setContentText("Version ${u.versionName} is ready. Tap to install.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            try {
                // Posting without notification permission throws SecurityException; it is caught
                // so that doWork still succeeds.
                NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n)
            } catch (e: SecurityException) {
                // Notifications not allowed; the Settings row still offers the update.
            }
        }
    }
}
