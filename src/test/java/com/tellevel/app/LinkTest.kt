/*
 * Checks that MainActivity opens articles from outside: a view link to /article/<slug> at launch,
 * a slug extra sent to the running activity, and readable errors for an unknown or empty slug.
 */
package com.tellevel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.tellevel.app.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Links and notification taps open an article, at start and while the app runs. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val origin = Site.origin

    /**
     * Empty, because each test builds MainActivity itself with the intent it needs.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aLinkOpensItsArticleAtStartAndASlugExtraLater() {
        val (first, second) = runBlocking { Api.articles().items.take(2).map { Api.article(it.slug) } }
        // The host differs from the local site's: the manifest's link filter must accept it, and
        // the article comes from the slug in the path.
        val link = Uri.parse("https://newsportal.example/article/${first.slug}")
        val handler = ApplicationProvider.getApplicationContext<Context>().packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, link), 0)
        assertEquals(MainActivity::class.java.name, handler?.activityInfo?.name) // the manifest's link filter
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        waitForText(first.body.lines().first())
        // newIntent delivers the extra to the activity that is already running rather than
        // launching a new one.
        activity.newIntent(Intent().putExtra("slug", second.slug))
        waitForText(second.body.lines().first())
        activity.newIntent(Intent().putExtra("slug", "no-such-story"))
        waitForText("No article named no-such-story.")
    }

    @Test
    fun anEmptySlugShowsAnErrorNotACrash() {
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("slug", "")).setup()
        waitForText("No article was named.")
    }
}
