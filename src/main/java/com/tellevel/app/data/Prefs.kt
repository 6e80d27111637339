/*
 * Persists the app's settings and its notification and update bookkeeping in one private
 * SharedPreferences file. Each property reads its key with a fixed default and writes through
 * apply(), which updates the in-memory value at once and saves to disk in the background.
 * Alongside it, relativeDate turns an ISO-8601 instant into a short label for display.
 */
package com.tellevel.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Tiny SharedPreferences wrapper for the few simple flags the app keeps. */
class Prefs(context: Context) {
    /**
     * Using the application context keeps this object from holding on to an Activity.
     */
    private val p = context.applicationContext
        .getSharedPreferences("swn", Context.MODE_PRIVATE)

    var darkTheme: Boolean
        get() = p.getBoolean(K_DARK, false)
        set(v) = p.edit().putBoolean(K_DARK, v).apply()

    var notificationsOn: Boolean
        get() = p.getBoolean(K_NOTIFY, true)
        set(v) = p.edit().putBoolean(K_NOTIFY, v).apply()

    var askedNotificationPermission: Boolean
        get() = p.getBoolean(K_ASKED, false)
        set(v) = p.edit().putBoolean(K_ASKED, v).apply()

    /** ISO-8601 publishedAt of the most recent article we've already seen. */
    var lastSeenPublishedAt: String
        get() = p.getString(K_SEEN, "") ?: ""
        set(v) = p.edit().putString(K_SEEN, v).apply()

    var autoUpdate: Boolean
        get() = p.getBoolean(K_AUTO_UPDATE, true)
        set(v) = p.edit().putBoolean(K_AUTO_UPDATE, v).apply()

    var lastUpdateCheck: Long
        get() = p.getLong(K_UPDATE_CHECKED, 0L)
        set(v) = p.edit().putLong(K_UPDATE_CHECKED, v).apply()

    /** versionCode of the newest release we've already notified about (0 = never). */
    var notifiedUpdateCode: Int
        get() = p.getInt(K_UPDATE_NOTIFIED, 0)
        set(v) = p.edit().putInt(K_UPDATE_NOTIFIED, v).apply()

    /**
     * These strings are the stored key names, so renaming one drops the value already saved under
     * the old name.
     */
    private companion object {
        const val K_DARK = "dark_theme"
        const val K_NOTIFY = "notify_new_articles"
        const val K_ASKED = "asked_notification_permission"
        const val K_SEEN = "last_seen_published_at"
        const val K_AUTO_UPDATE = "auto_update"
        const val K_UPDATE_CHECKED = "update_checked_at"
        const val K_UPDATE_NOTIFIED = "update_notified_code"
    }
}

/** "2h ago" / "Apr 21, 2026" — absolute form is formatted in [zone]. */
private val DATE: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

/**
 * Durations are truncated: 59 seconds gives "just now", and 90 minutes is 1 whole hour, so "1h
 * ago"; 24 hours or more falls back to the absolute date.
 */
fun relativeDate(
    iso: String,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // An unparseable string yields an empty label instead of throwing.
    val then = runCatching { Instant.parse(iso) }.getOrNull() ?: return ""
    val d = Duration.between(then, now)
    return when {
        d.isNegative -> DATE.withZone(zone).format(then)   // future? just show date
        d.toMinutes() < 1 -> "just now"
        d.toMinutes() < 60 -> "${d.toMinutes()}m ago"
        d.toHours() < 24 -> "${d.toHours()}h ago"
        else -> DATE.withZone(zone).format(then)
    }
}
