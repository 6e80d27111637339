/*
 * Returns the near-end flag's current value each time it is invoked.
 */
package com.tellevel.app.ui.feed

import androidx.compose.runtime.State

internal class LoadMoreNearEndCheck(private val nearEnd: State<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean = nearEnd.value
}
