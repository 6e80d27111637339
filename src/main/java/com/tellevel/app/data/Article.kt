package com.tellevel.app.data

/** One article as the site lists it; [body] is filled only when a single article is loaded. */
data class Article(
    val id: Long,
    val slug: String,
    val title: String,
    val excerpt: String,
    val category: String?,
    val coverUrl: String?,
    val author: String?,
    /** ISO-8601 instant, e.g. 2026-04-21T08:30:00Z. */
    val publishedAt: String,
    val readingMinutes: Int,
    val body: String = "",
)

data class Category(val slug: String, val name: String)

/** One page of a listing; [hasMore] says whether a next page exists. */
data class ArticlePage(val items: List<Article>, val hasMore: Boolean)
