/*
 * Builds one navigation back stack rooted at Home and maps each destination key to its screen,
 * giving each screen except SensorSpike the shared settings and narrator, and each one
 * safe-drawing padding. Home pushes whatever key it is handed, grown-up settings pushes
 * SensorSpike, and every other screen pops itself. System back passes through a guard that keeps
 * Home on the stack, while the in-screen back callbacks pop directly.
 */
package com.example.sophiaspace

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.ui.home.HomeScreen
import com.example.sophiaspace.ui.lessons.DayNightScreen
import com.example.sophiaspace.ui.lessons.MoonPhasesScreen
import com.example.sophiaspace.ui.lessons.OrbitsScreen
import com.example.sophiaspace.ui.rocket.RocketScreen
import com.example.sophiaspace.ui.sandbox.SandboxScreen
import com.example.sophiaspace.ui.settings.GrownUpSettingsScreen
import com.example.sophiaspace.ui.sky.SkyViewScreen
import com.example.sophiaspace.ui.spike.SensorSpikeScreen

/**
 * Top-level navigation shared across top-level experiences.
 */
@Composable
fun MainNavigation(
    settings: AppSettings,
    narrator: NarrationManager,
) {
    // The stack starts holding only Home and is remembered, so pushes and pops survive
    // recomposition.
    val backStack = rememberNavBackStack(Home)

    // System back never pops the root screen.
    fun onBack() {
        // When only Home remains the size is 1, so back does nothing instead of emptying the stack
        // and leaving NavDisplay with no entry to show.
        if (backStack.size > 1) {
            backStack.removeLastOrNull()
        }
    }

    val entryProvider = entryProvider {
        entry<Home> {
            // onNavigate pushes any key HomeScreen passes, so each such key needs a matching entry
            // in this provider.
            HomeScreen(
                onNavigate = { key -> backStack.add(key) },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }

        // --- Sandbox ---
        entry<Sandbox> {
            // This callback pops without the size check in onBack; it relies on this screen
            // sitting above Home on the stack.
            SandboxScreen(
                onBack = { backStack.removeLastOrNull() },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }

        entry<Orbits> {
            OrbitsScreen(
                onBack = { backStack.removeLastOrNull() },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }

        entry<DayNight> {
            DayNightScreen(
                onBack = { backStack.removeLastOrNull() },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }

        entry<MoonPhases> {
            MoonPhasesScreen(
                onBack = { backStack.removeLastOrNull() },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }

        // --- Rocket ---
        entry<Rocket> {
            RocketScreen(
                onBack = { backStack.removeLastOrNull() },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }

        // --- Sky View ---
        entry<SkyView> {
            SkyViewScreen(
                onBack = { backStack.removeLastOrNull() },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }

        // --- Settings (grown-up) ---
        entry<GrownUpSettings> {
            // Opening the spike pushes it on top of settings, so backing out of it returns here
            // rather than to Home.
            GrownUpSettingsScreen(
                onBack = { backStack.removeLastOrNull() },
                onOpenSensorSpike = { backStack.add(SensorSpike) },
                narrator = narrator,
                settings = settings,
                modifier = Modifier.safeDrawingPadding(),
            )
        }
        entry<SensorSpike> {
            SensorSpikeScreen(
                onBack = { backStack.removeLastOrNull() },
                modifier = Modifier.safeDrawingPadding(),
            )
        }
    }

    // NavDisplay renders the top key through entryProvider and routes system back to the guarded
    // onBack.
    NavDisplay(
        backStack = backStack,
        onBack = { onBack() },
        entryProvider = entryProvider,
    )
}
