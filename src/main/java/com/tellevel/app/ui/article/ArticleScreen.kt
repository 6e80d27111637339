/*
 * The article reader: loads one article by slug through Api and shows its title, meta line, cover
 * and body, with back and open-in-browser actions. While it loads a spinner shows; an empty or
 * unknown slug or a failed load shows the error instead.
 */
package com.tellevel.app.ui.article

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.tellevel.app.R
import com.tellevel.app.data.Api
import com.tellevel.app.data.Article
import com.tellevel.app.ui.feed.metaLine

/**
 * Loads the article once per slug and renders one of three states from a single nullable Result:
 * null for loading, a failure for the error text, a success for the article.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticleScreen(slug: String, dark: Boolean, onBack: () -> Unit) {
    // Read during composition because the click handler below is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // null while loading, then the article or the failure.
    val result by produceState<Result<Article>?>(null, slug) { value = runCatching { Api.article(slug) } }

    // The top bar, with back and open-in-browser, is drawn in every state, so the user can leave
    // or open the page while the load is pending or after it has failed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("${Api.origin}/article/$slug"))
                            )
                        },
                        enabled = slug.isNotBlank(),
                    ) {
                        // The button is disabled for a blank slug, since the URL built from origin
                        // plus /article/ would then name no article.
                        Icon(painterResource(R.drawable.ic_open_in_browser), "Open in browser")
                    }
                },
            )
        },
    ) { pad ->
        val r = result
        // getOrNull is null both while loading and after a failure; r tells the two apart below.
        val article = r?.getOrNull()
        if (article == null) {
            Box(Modifier.padding(pad).fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                if (r == null) CircularProgressIndicator()
                else Text(
                    r.exceptionOrNull()?.message ?: "Could not load the article.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Leaves the content lambda early, so past this point article is known to be non-null
            // and the column below is skipped for the loading and error cases.
            return@Scaffold
        }
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(article.title, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                metaLine(article),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Api turns a blank cover_url into null, so an article without a cover gets neither
            // the spacer nor an empty image box.
            article.coverUrl?.let { url ->
                Spacer(Modifier.height(12.dp))
                // aspectRatio 1.6 sets height from width, so 360dp wide gives 225dp tall; clip
                // comes before background so the placeholder fill under a loading image is rounded
                // too.
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.6f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                )
            }
            // Body text is set for reading: off-white on dark, near-black on light.
            val bodyColor = if (dark) Color(0xFFE6E1DF) else Color(0xFF1F1B1A)
            // Each non-blank line becomes its own paragraph, so a body of A, a blank line, then B
            // yields two Texts, each after a 12dp gap; a missing body parses as empty and shows no
            // paragraphs.
            article.body.split("\n").filter { it.isNotBlank() }.forEach { para ->
                Spacer(Modifier.height(12.dp))
                Text(para, style = MaterialTheme.typography.bodyLarge, color = bodyColor)
            }
        }
    }
}
