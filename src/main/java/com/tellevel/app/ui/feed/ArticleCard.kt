/*
 * Renders a feed entry as a single clickable column in which each optional part (cover, category,
 * excerpt) drops out together with its spacer when absent. The lead flag switches to a wider
 * cover, a larger title style and a longer excerpt. Tapping anywhere passes the same Article back
 * through onOpen.
 */
package com.tellevel.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellevel.app.data.Article
import com.tellevel.app.data.relativeDate

/**
 * One article in the feed — a self-contained card: optional cover,
 * a category eyebrow, the title, an excerpt, then author · date · read-time.
 * The whole card opens the article.
 */
@Composable
fun ArticleCard(article: Article, lead: Boolean, onOpen: (Article) -> Unit) {
    // Modifier order matters: clickable comes before padding, so the padded area is part of the
    // tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(article) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The cover is shown only for a non-null coverUrl, with aspect 1.6 for lead and 1.5
        // otherwise, so a 360dp-wide lead cover is 225dp tall versus 240dp.
        article.coverUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(if (lead) 1.6f else 1.5f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
            Spacer(Modifier.height(10.dp))
        }

        // The category is uppercased for display only; the Article keeps its original value.
        article.category?.let {
            Text(
                it.uppercase(),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(4.dp))
        }

        Text(
            article.title,
            style = if (lead) MaterialTheme.typography.titleLarge
                    else MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank excerpts, including whitespace-only ones, skip both the spacer and the text, so
        // the title is followed directly by the 8dp gap.
        if (article.excerpt.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                article.excerpt,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = if (lead) 4 else 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The meta line joins only the present parts: a null author and a blank relativeDate
        // result are dropped by listOfNotNull, while the read time always appears, so with a null
        // author and readingMinutes 5 the line is the date, the separator, then "5 min read".
        Text(
            metaLine(article),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** author · date · read time, leaving out the parts that are missing. */
fun metaLine(article: Article): String =
    listOfNotNull(
        article.author,
        relativeDate(article.publishedAt).ifBlank { null },
        "${article.readingMinutes} min read",
    ).joinToString("  ·  ")
