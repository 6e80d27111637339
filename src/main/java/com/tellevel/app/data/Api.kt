/*
 * Reads the news site's JSON API with HttpURLConnection off the main thread and parses it with
 * org.json. The site is BuildConfig.ORIGIN unless the JVM system property tellevel.origin names
 * another (local runs and tests point it at the stand-in site in stubs/). Every failure surfaces
 * as an IOException whose message can be shown to the user as it is.
 */
package com.tellevel.app.data

import com.tellevel.app.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Api {
    val origin: String get() = System.getProperty("tellevel.origin") ?: BuildConfig.ORIGIN

    val userAgent: String = "TelleVel-Android/${BuildConfig.VERSION_NAME}"

    suspend fun articles(
        page: Int = 1,
        limit: Int = 10,
        category: String? = null,
        query: String? = null,
    ): ArticlePage {
        val params = buildString {
            append("page=$page&limit=$limit")
            category?.let { append("&category=").append(URLEncoder.encode(it, "UTF-8")) }
            query?.let { append("&q=").append(URLEncoder.encode(it, "UTF-8")) }
        }
        val obj = get("/api/articles?$params")
        val items = obj.getJSONArray("items")
        return ArticlePage(
            (0 until items.length()).map { article(items.getJSONObject(it)) },
            obj.optBoolean("has_more", false),
        )
    }

    suspend fun categories(): List<Category> {
        val items = get("/api/categories").getJSONArray("items")
        return (0 until items.length()).map {
            val c = items.getJSONObject(it)
            Category(c.getString("slug"), c.getString("name"))
        }
    }

    /** One article with its body; an unknown slug fails with the site's message. */
    suspend fun article(slug: String): Article {
        if (slug.isBlank()) throw IOException("No article was named.")
        return article(get("/api/articles/" + URLEncoder.encode(slug, "UTF-8")))
    }

    private fun article(o: JSONObject) = Article(
        id = o.getLong("id"),
        slug = o.getString("slug"),
        title = o.getString("title"),
        excerpt = o.optString("excerpt"),
        category = o.optString("category").ifBlank { null },
        coverUrl = o.optString("cover_url").ifBlank { null },
        author = o.optString("author").ifBlank { null },
        publishedAt = o.getString("published_at"),
        readingMinutes = o.optInt("reading_minutes"),
        body = o.optString("body"),
    )

    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        val conn = try {
            (URL(origin + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
            }.also { it.responseCode }
        } catch (e: IOException) {
            throw IOException("Could not reach the site. Check your connection and try again.", e)
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                val msg = conn.errorStream?.bufferedReader()?.use { it.readText() }
                    ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
                throw IOException(msg?.ifBlank { null } ?: "The site answered HTTP $code.")
            }
            try {
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } catch (e: org.json.JSONException) {
                throw IOException("The site sent something unreadable.", e)
            }
        } finally {
            conn.disconnect()
        }
    }
}
