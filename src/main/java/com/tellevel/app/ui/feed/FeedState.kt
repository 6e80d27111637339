package com.tellevel.app.ui.feed

import com.tellevel.app.data.Article
import com.tellevel.app.data.Category

/** One UI state for both the home feed and search. */
data class FeedState(
    val categories: List<Category> = emptyList(),
    val category: String? = null,      // null = no category filter
    val query: String = "",
    val items: List<Article> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = true,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
)
