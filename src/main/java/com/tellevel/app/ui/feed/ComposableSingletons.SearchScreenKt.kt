/*
 * Holds the search screen's three composable lambdas as singletons, so each is built once and
 * reused on every composition.
 */
package com.tellevel.app.ui.feed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the search screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SearchScreenKt` {
    /**
     * The integer is the group key given to composableLambdaInstance, and false marks the lambda
     * as untracked; the cast lets callers invoke it with a Composer and an Int.
     */
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
        957566398,
        false,
        `ComposableSingletons$SearchScreenKt$1`,
    ) as (Composer, Int) -> Unit

    internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(
        -168922974,
        false,
        `ComposableSingletons$SearchScreenKt$2`,
    ) as (Composer, Int) -> Unit

    /**
     * All three values are created together when the object is first accessed, not one by one on
     * use.
     */
    internal val lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(
        -686745034,
        false,
        `ComposableSingletons$SearchScreenKt$3`,
    ) as (Composer, Int) -> Unit
}
