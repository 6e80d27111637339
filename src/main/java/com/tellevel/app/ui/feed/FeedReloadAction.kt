/*
 * Exposes the view model's reload as a plain no-argument callback.
 */
package com.tellevel.app.ui.feed

internal class FeedReloadAction(
    private val model: FeedViewModel,
) : () -> Unit {
    override fun invoke() {
        model.reload()
    }
}
