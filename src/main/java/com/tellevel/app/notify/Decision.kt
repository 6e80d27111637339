package com.tellevel.app.notify

import com.tellevel.app.data.Article

/** What [decide] has settled on for one polling cycle. */
data class Decision(
    /** Articles to announce. */
    val announce: List<Article>,
    /** Value to persist as the new baseline. */
    val newBaseline: String,
    /** Baseline was unset — this is the first run after enabling. */
    val firstRun: Boolean,
)
