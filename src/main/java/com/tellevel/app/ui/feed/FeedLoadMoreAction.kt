/*
 * Exposes the view model's loadMore as a plain no-argument callback.
 */
package com.tellevel.app.ui.feed

internal class FeedLoadMoreAction(
    private val model: FeedViewModel,
) : () -> Unit {
    override fun invoke() {
        model.loadMore()
    }
}
