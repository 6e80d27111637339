/*
 * Loads more each time the collected flow emits true, reading the callback from state at that
 * moment so the newest one runs.
 */
package com.tellevel.app.ui.feed

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val currentLoad: State<() -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            currentLoad.value.invoke()
        }
    }
}
