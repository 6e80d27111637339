/*
 * Builds the category filter chips: an "All" chip plus one chip per category. Each chip is
 * highlighted when its slug equals the selected category, and a tap passes that slug, or null, to
 * the view model.
 */
package com.tellevel.app.ui.feed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State

internal class CategoryRow(
    private val state: State<FeedState>,
    private val vm: FeedViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(row: LazyListScope) {
        // Leading chip that clears the category filter
        row.item {
            CategoryChip("All", state.value.category == null) {
                vm.selectCategory(null)
            }
        }
        // Items are keyed by slug so chips keep their identity when the list changes; duplicate
        // slugs would throw.
        row.items(state.value.categories, key = { it.slug }) { cat ->
            CategoryChip(cat.name, state.value.category == cat.slug) {
                vm.selectCategory(cat.slug)
            }
        }
    }
}
