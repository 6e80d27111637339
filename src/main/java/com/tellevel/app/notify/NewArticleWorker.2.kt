/*
 * Picks which fetched articles to announce since a stored publish-time watermark and returns them
 * with the next watermark; articles whose publishedAt doesn't parse as an Instant are ignored.
 */
package com.tellevel.app.notify

import com.tellevel.app.data.Article
import java.time.Instant

const val MAX_PER_CHECK = 3

fun decide(latest: List<Article>, lastSeen: String): Decision {
    val stamped = latest.mapNotNull { a ->
        runCatching { Instant.parse(a.publishedAt) }.getOrNull()?.let { a to it }
    }
    val newest = stamped.maxByOrNull { it.second }?.first

    val seen = lastSeen.let { runCatching { Instant.parse(it) }.getOrNull() }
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
