/*
 * Maps the app's palette onto Material 3 color roles in a dark scheme, and wraps content in
 * MaterialTheme with that scheme and SophiaSpaceTypography, so every descendant reads these colors
 * and text styles from MaterialTheme.
 */
package com.example.sophiaspace.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Each on-role names the color drawn on top of its role: bright accents carry SpaceNight, dark
 * surfaces carry MoonInk or MutedInk.
 */
private val SpaceColorScheme = darkColorScheme(
    primary = StarGold,
    onPrimary = SpaceNight,
    secondary = IceBlue,
    onSecondary = SpaceNight,
    tertiary = NebulaPurple,
    onTertiary = SpaceNight,
    background = SpaceNight,
    onBackground = MoonInk,
    surface = SpaceSurface,
    onSurface = MoonInk,
    surfaceVariant = SpaceSurfaceHigh,
    onSurfaceVariant = MutedInk,
    error = RocketCoral,
    onError = SpaceNight,
    outline = SpaceLine
)

@Composable
fun SophiaSpaceTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SpaceColorScheme,
        typography = SophiaSpaceTypography,
        content = content
    )
}
