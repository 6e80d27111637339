/*
 * The home feed: a top bar with the logo, the theme toggle, search and settings; the notification
 * prompt while the activity asks for it; the category chips; then the article list, the first
 * card as the lead. Pulling down refreshes, nearing the end loads the next page, and a failed load
 * shows its message with Retry.
 */
package com.tellevel.app.ui.feed

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tellevel.app.R
import com.tellevel.app.data.Article
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Renders from one snapshot s of the view model's state per composition; the top bar, the optional
 * prompt, the chip row and the pull-to-refresh list are stacked in a Column inside the Scaffold
 * padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    vm: FeedViewModel,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    onOpenArticle: (Article) -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    showNotifyPrompt: Boolean,
    onAllowNotifications: () -> Unit,
    onDismissPrompt: () -> Unit,
) {
    val state = vm.state.collectAsState()
    val s = state.value
    // A new filter starts at the top; the lead's key is its place, so a list that keeps the
    // first visible item by key stays on the lead when another article takes that place.
    val listState = rememberSaveable(s.category, saver = LazyListState.Saver) { LazyListState() }
    // listState is rebuilt when the category changes, and PageOnScroll keys its effect on the list
    // state, so paging restarts against the new list for each filter.
    PageOnScroll(listState, vm)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The logo is decorative, so it has no content description; the app name
                        // beside it carries the title.
                        Image(painterResource(R.drawable.logo_circle), null, Modifier.size(28.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(stringResource(R.string.app_name))
                    }
                },
                actions = {
                    IconButton(onClick = onToggleTheme) {
                        // Shows the theme the tap switches to, the sun while dark;
                        // Color.Unspecified draws the drawable in its own colours instead of
                        // tinting it.
                        Icon(
                            painterResource(if (dark) R.drawable.ic_sun else R.drawable.ic_moon),
                            if (dark) "Light theme" else "Dark theme",
                            tint = Color.Unspecified,
                        )
                    }
                    IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "Search") }
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Settings") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                ),
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The prompt only reports taps to the caller, which decides when showNotifyPrompt
            // turns false.
            if (showNotifyPrompt) {
                Card(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
                    Text(
                        "Get a notification when new articles are published?",
                        Modifier.padding(16.dp, 12.dp, 16.dp, 0.dp),
                    )
                    Row(Modifier.align(Alignment.End).padding(8.dp)) {
                        TextButton(onClick = onDismissPrompt) { Text("Not now") }
                        TextButton(onClick = onAllowNotifications) { Text("Allow") }
                    }
                }
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = CategoryRow(state, vm),
            )
            // The pull indicator follows s.refreshing, which listFooter also reads so that a
            // refresh does not show a second spinner at the foot.
            PullToRefreshBox(
                isRefreshing = s.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(Modifier.fillMaxSize(), listState) {
                    // The first item always has the key lead and the others their id; a String key
                    // cannot collide with the Long ids.
                    itemsIndexed(s.items, key = { i, a -> if (i == 0) "lead" else a.id }) { i, a ->
                        if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        // Dividers go above every card but the first, and only index 0 is drawn as
                        // the lead.
                        ArticleCard(a, lead = i == 0, onOpen = onOpenArticle)
                    }
                    // The footer is always one extra item, so the list's item count is the article
                    // count plus one.
                    listFooter(s, vm, empty = "No articles yet.")
                }
            }
        }
    }
}

/** Spinner while a page loads, else the error with Retry, else [empty] for an empty list. */
internal fun LazyListScope.listFooter(s: FeedState, vm: FeedViewModel, empty: String?) {
    // A single item holds whichever footer state applies; the when below checks the states in
    // order and may draw nothing.
    item {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            when {
                // During a pull-to-refresh the pull indicator already shows progress, so the
                // footer spinner is kept for page loads only.
                s.loading && !s.refreshing -> CircularProgressIndicator()
                s.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.error, color = MaterialTheme.colorScheme.error)
                    // Retry picks its action by whether any items are loaded: with none it uses
                    // the reload action, otherwise the load-more action.
                    Button(
                        onClick = if (s.items.isEmpty()) FeedReloadAction(vm) else FeedLoadMoreAction(vm),
                    ) { Text("Retry") }
                }
                // Reached only when not loading and without an error; a null empty leaves the box
                // blank.
                s.items.isEmpty() && empty != null -> Text(empty)
            }
        }
    }
}

/** Loads the next page each time the list comes within three items of its end. */
@Composable
internal fun PageOnScroll(listState: LazyListState, vm: FeedViewModel) {
    // Keyed on listState so that a new list state gets its own derived check instead of reading
    // the old one.
    val nearEnd = remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            // With nothing visible the index falls back to 0.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            // totalItemsCount includes the footer, so more than one item means at least one
            // article; with 12 items the check turns true once index 9 is visible.
            info.totalItemsCount > 1 && last >= info.totalItemsCount - 3
        }
    }
    // rememberUpdatedState lets the long-running effect below use the action from the latest
    // composition without restarting.
    val load = rememberUpdatedState(FeedLoadMoreAction(vm))
    LaunchedEffect(listState) {
        // snapshotFlow re-reads the check whenever the state it reads changes, and
        // distinctUntilChanged passes on only changes in its result, so the collector runs on
        // those changes rather than on every scroll frame.
        snapshotFlow(LoadMoreNearEndCheck(nearEnd)).distinctUntilChanged().collect(LoadMoreCollector(load))
    }
}
