/*
 * Holds a light and a dark Material colour scheme that set only primary, background and surface,
 * leaving every other role at Material's defaults; AppTheme passes one of them to MaterialTheme by
 * a flag.
 */
package com.tellevel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Light = lightColorScheme(
    primary = Color(0xFFB3261E),
    background = Color(0xFFFFFBF7),
    surface = Color(0xFFFFFBF7),
)

private val Dark = darkColorScheme(
    primary = Color(0xFFFFB4AB),
    background = Color(0xFF1A1110),
    surface = Color(0xFF1A1110),
)

/** The app's Material theme; [darkTheme] picks the colour scheme. */
@Composable
fun AppTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) Dark else Light, content = content)
}
