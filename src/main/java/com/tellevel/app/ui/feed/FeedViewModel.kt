/*
 * Drives a paginated article list, acting as the category-filtered home feed or, when searchMode
 * is set, as a query search. All state lives in one StateFlow of FeedState. selectCategory,
 * refresh and the debounced setQuery all funnel into reload, which clears the list and calls
 * loadMore to fetch page + 1 and append it. Starting a reload cancels the previous load job.
 */
package com.tellevel.app.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellevel.app.data.Api
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class FeedViewModel(
    private val searchMode: Boolean = false,
) : ViewModel() {

    /**
     * Search starts with hasMore false, so nothing loads until a query arrives.
     */
    private val _state = MutableStateFlow(FeedState(hasMore = !searchMode))
    val state: StateFlow<FeedState> = _state
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    init {
        if (!searchMode) {
            viewModelScope.launch {
                // A failed category fetch is ignored and categories stays empty.
                val loadedCategories = runCatching { Api.categories() }.getOrNull()
                if (loadedCategories != null) {
                    _state.update { it.copy(categories = loadedCategories) }
                }
            }
            reload()
        }
    }

    fun selectCategory(slug: String?) {
        if (slug == _state.value.category) return
        _state.update { it.copy(category = slug) }
        reload()
    }

    fun setQuery(q: String) {
        _state.update { it.copy(query = q) }
        searchJob?.cancel()
        if (q.isBlank()) {
            loadJob?.cancel()
            _state.update { it.copy(items = emptyList(), page = 0, hasMore = false, loading = false, error = null) }
        } else {
            // Debounce typing before searching
            searchJob = viewModelScope.launch {
                // Each keystroke cancels the previous searchJob, so only a query left unchanged
                // for 350 ms triggers a search.
                delay(350)
                reload()
            }
        }
    }

    fun refresh() {
        _state.update { it.copy(refreshing = true) }
        reload()
    }

    fun reload() {
        loadJob?.cancel()
        _state.update { it.copy(items = emptyList(), page = 0, hasMore = true, error = null) }
        loadMore()
    }

    fun loadMore() {
        val s = _state.value
        // A cancelled job leaves loading true but is no longer active, so a reload right after a
        // cancel still goes through.
        if (s.loading && loadJob?.isActive == true) return
        if (!s.hasMore) return
        if (searchMode && s.query.isBlank()) return

        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            try {
                // Uses the snapshot taken before launch, so page 0 after a reload requests page 1.
                val nextPage = s.page + 1
                val res = Api.articles(
                    page = nextPage,
                    category = if (searchMode) null else s.category,
                    query = if (searchMode) s.query else null,
                )
                _state.update {
                    it.copy(
                        items = (it.items + res.items).distinctBy { a -> a.id },
                        page = nextPage,
                        hasMore = res.hasMore,
                        loading = false,
                        refreshing = false,
                    )
                }
            } catch (e: Exception) {
                // Rethrowing stops a cancelled load from being shown as an error.
                if (e is CancellationException) throw e
                _state.update {
                    it.copy(loading = false, refreshing = false, error = e.message ?: "Could not load articles.")
                }
            }
        }
    }
}
