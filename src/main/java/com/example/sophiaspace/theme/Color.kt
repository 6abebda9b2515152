package com.example.sophiaspace.theme

import androidx.compose.ui.graphics.Color

// The space palette: deep night backgrounds with bright accents.
val SpaceNight = Color(0xFF0B1026)        // page background
/**
 * Colors are 0xAARRGGBB. The leading FF keeps each one fully opaque, so any fading is done later
 * with copy(alpha = ...).
 */
val SpaceSurface = Color(0xFF141B3C)      // cards
val SpaceSurfaceHigh = Color(0xFF1C2450)  // raised cards
val SpaceLine = Color(0xFF283163)         // outlines

val StarGold = Color(0xFFFFD27D)          // primary accent
val IceBlue = Color(0xFF7FD4FF)           // secondary accent
val NebulaPurple = Color(0xFFC792F5)      // tertiary accent
val CometTeal = Color(0xFF6FE3C1)
val RocketCoral = Color(0xFFFF8A80)
val MeadowGreen = Color(0xFF7DE8A8)

/**
 * Used as onBackground and onSurface, so it has to stay readable on SpaceNight and SpaceSurface.
 */
val MoonInk = Color(0xFFEAEEFF)           // primary text
val MutedInk = Color(0xFF9AA3CC)          // secondary text

// Planet colors.
val SunCore = Color(0xFFFFE08A)
val SunGlow = Color(0xFFFFB347)
val EarthBlue = Color(0xFF4FA8E8)
val EarthLand = Color(0xFF6FCF7C)
val MoonGray = Color(0xFFCDD2E0)
val MoonLitFace = Color(0xFFF6F1DC)       // sunlit side
val MercuryTan = Color(0xFFC9A98F)
val VenusCream = Color(0xFFEED9A4)
val MarsRed = Color(0xFFE07A5F)

// Temperature tints.
val TooHotTint = Color(0xFFFF7043)
val TooColdTint = Color(0xFF64B5F6)
