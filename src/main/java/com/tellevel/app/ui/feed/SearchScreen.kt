/*
 * Searches the site as the user types: the query goes to FeedViewModel.setQuery, which debounces
 * it, and the results page like the feed. A blank query shows a hint instead of results.
 */
package com.tellevel.app.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellevel.app.data.Article

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(vm: FeedViewModel, onOpenArticle: (Article) -> Unit, onBack: () -> Unit) {
    // Every keystroke goes to vm.setQuery and comes back as s.query, so the text field shows the
    // view model's copy of the query rather than a local one.
    val s by vm.state.collectAsState()
    val listState = rememberLazyListState()
    // Wires the same near-end paging as the feed to this list, so scrolling through results loads
    // further pages.
    PageOnScroll(listState, vm)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextField(
                        value = s.query,
                        onValueChange = vm::setQuery,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search articles") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        singleLine = true,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
                },
            )
        },
    ) { pad ->
        if (s.query.isBlank()) {
            // A blank query, including one of only spaces, shows the hint instead of the list, so
            // whatever items the state holds are not drawn while the query is blank.
            Box(Modifier.padding(pad).fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
                Text("Type to search the articles.")
            }
        } else {
            LazyColumn(Modifier.padding(pad).fillMaxSize(), listState) {
                // Keys by article id only, with no lead card, so each result is a plain card.
                items(s.items, key = { it.id }) { ArticleCard(it, lead = false, onOpen = onOpenArticle) }
                // While s.page is 0 the footer gets null, so an empty list shows no no-match text
                // before a page has come in; once page is above 0 the message quotes the query,
                // for example No articles match “rain”.
                listFooter(s, vm, empty = if (s.page > 0) "No articles match \u201c${s.query}\u201d." else null)
            }
        }
    }
}
