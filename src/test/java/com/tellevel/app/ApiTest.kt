/*
 * Runs Api against the local news site: newest-first pages ending with has-more false, category
 * and title-or-excerpt filters, one article with its body, and readable IOException messages for
 * an unknown slug or an unreachable site.
 */
package com.tellevel.app

import com.tellevel.app.data.Api
import com.tellevel.app.data.Category
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Api against the stand-in site: pages, filters, single articles and its errors. */
class ApiTest {
    /**
     * Reading Site.origin starts the site once per JVM and points tellevel.origin at it; the value
     * is kept to restore the property after a test redirects it.
     */
    private val origin = Site.origin

    @Test
    fun pagesComeNewestFirstUntilHasMoreTurnsFalse() = runBlocking {
        val all = Api.articles(limit = 50).items
        val first = Api.articles(page = 1, limit = 5)
        // With 23 articles this is page 5, holding the last 23 % 5 = 3; it relies on the fetch of
        // 50 above covering the whole feed.
        val last = Api.articles(page = all.size / 5 + 1, limit = 5)
        assertEquals(all.take(5), first.items)
        assertTrue(first.hasMore)
        assertFalse(last.hasMore)
        assertEquals(all.takeLast(all.size % 5), last.items)
        assertEquals(all.sortedByDescending { Instant.parse(it.publishedAt) }, all)
    }

    @Test
    fun categoriesFilterAndSearchLooksInTitleAndExcerpt() = runBlocking {
        assertTrue(Category("science", "Science") in Api.categories())
        val science = Api.articles(category = "science", limit = 50).items
        assertTrue(science.isNotEmpty() && science.all { it.category == "Science" })
        val found = Api.articles(query = "Quiet", limit = 50).items
        assertTrue(found.isNotEmpty())
        assertTrue(found.all { "quiet" in (it.title + it.excerpt).lowercase() })
    }

    @Test
    fun oneArticleComesWithItsBodyAndUnknownOnesFailReadably() = runBlocking {
        val listed = Api.articles().items.first()
        val full = Api.article(listed.slug)
        // Listed items come with an empty body, so blanking the full article's body must give the
        // listed item back.
        assertEquals(listed, full.copy(body = ""))
        assertTrue(full.body.isNotBlank())
        val unknown = assertThrows(IOException::class.java) { runBlocking { Api.article("no-such-story") } }
        assertEquals("No article named no-such-story.", unknown.message)
    }

    @Test
    fun aStoppedSiteFailsWithAReadableMessage() {
        // The test depends on Api reading the property at call time; finally puts it back so later
        // tests in this JVM still reach the site.
        System.setProperty("tellevel.origin", "http://127.0.0.1:9")
        try {
            val e = assertThrows(IOException::class.java) { runBlocking { Api.categories() } }
            assertEquals("Could not reach the site. Check your connection and try again.", e.message)
        } finally {
            System.setProperty("tellevel.origin", origin)
        }
    }
}
