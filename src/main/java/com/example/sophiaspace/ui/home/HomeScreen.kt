/*
 * Draws the home screen: a space backdrop, an astronaut that grows while the narrator speaks, a
 * title, a row of sticker emoji read from settings, a two-column grid of destination tiles, and a
 * settings button guarded by a grown-up gate. Tapping a tile first asks the narrator to speak that
 * tile's script and then passes its nav key to onNavigate. The gear speaks a prompt and opens the
 * gate, and only a confirmed gate navigates to GrownUpSettings. A file-level flag, shared by every
 * HomeScreen, keeps the welcome line to once per process, and stickerEmoji maps stored sticker ids
 * to the glyphs shown.
 */
package com.example.sophiaspace.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey

import com.example.sophiaspace.DayNight
import com.example.sophiaspace.GrownUpSettings
import com.example.sophiaspace.MoonPhases
import com.example.sophiaspace.Orbits
import com.example.sophiaspace.Rocket
import com.example.sophiaspace.Sandbox
import com.example.sophiaspace.SkyView
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.theme.NebulaPurple
import com.example.sophiaspace.theme.SpaceSurface
import com.example.sophiaspace.theme.StarGold
import com.example.sophiaspace.ui.components.GrownUpGateDialog
import com.example.sophiaspace.ui.components.SpaceBackground

// The welcome line is spoken only once per process.
private var welcomedThisSession = false

/**
 * Exact ids are checked before prefixes, so an id outside the fixed list and without a const_ or
 * planet_ prefix falls through to the generic star; for example "planet_mars" yields the ringed
 * planet, and an unknown "comet" yields the fallback.
 */
private fun stickerEmoji(id: String): String = when {
    id == AppSettings.STICKER_MOON_FIXED -> "🌙"
    id == AppSettings.STICKER_SUN_FAMILY_FIXED -> "☀️"
    id == AppSettings.STICKER_YEAR_WATCHED -> "🎂"
    id == AppSettings.STICKER_DAY_MADE -> "🌅"
    id == AppSettings.STICKER_MOON_CYCLE -> "🌕"
    id == AppSettings.STICKER_ORBIT_MADE -> "🛰️"
    id == AppSettings.STICKER_MARS_CAUGHT -> "🚀"
    id == "moon_found" -> "🌖"
    id.startsWith("const_") -> "⭐"
    id.startsWith("planet_") -> "🪐"
    else -> "🌟"
}

@Composable
fun HomeScreen(
    onNavigate: (NavKey) -> Unit,
    narrator: NarrationManager,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    // remember keeps the same list across recompositions, so the grid does not get a new list on
    // every frame while the astronaut animates.
    val destinations = remember {
        listOf(
            Destination("🪐", "Playground", Sandbox, ScriptKey.HOME_SANDBOX),
            Destination("🌀", "Spinning", Orbits, ScriptKey.HOME_ORBITS),
            Destination("🌍", "Day & Night", DayNight, ScriptKey.HOME_DAY_NIGHT),
            Destination("🌙", "The Moon", MoonPhases, ScriptKey.HOME_MOON),
            Destination("🚀", "Rocket", Rocket, ScriptKey.HOME_ROCKET),
            Destination("🔭", "Night Sky", SkyView, ScriptKey.HOME_SKY),
        )
    }
    // Gate visibility is local to this composition and starts false again if the screen leaves
    // composition and returns.
    var showGate by remember { mutableStateOf(false) }
    // Collected speaking state drives the astronaut's scale below.
    val speaking by narrator.isSpeaking.collectAsState()
    // The stickers value starts as an empty set until the settings flow emits, so the sticker row
    // stays hidden on the first frames.
    val stickers by settings.stickers.collectAsState(emptySet())

    // Keyed on Unit, this effect runs each time HomeScreen enters composition, such as on
    // returning from another screen. The file-level flag, set before speaking, is what stops
    // repeats.
    LaunchedEffect(Unit) {
        if (!welcomedThisSession) {
            welcomedThisSession = true
            narrator.speak(ScriptKey.HOME_WELCOME)
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SpaceBackground(Modifier.fillMaxSize())

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(18.dp))
            // The scale eases over 280 ms between 1.0 and 1.25, so the astronaut swells when
            // speech starts and shrinks back when it ends.
            val narratorScale by animateFloatAsState(
                targetValue = if (speaking) 1.25f else 1.0f,
                animationSpec = tween(280),
                label = "narratorAstronaut",
            )
            Text(
                "👩‍🚀",
                fontSize = 54.sp,
                modifier = Modifier.scale(narratorScale),
            )
            Text(
                "Nova's Space",
                style = MaterialTheme.typography.displayMedium,
                color = StarGold,
                textAlign = TextAlign.Center,
            )
            // Earned stickers shown as a single line of emoji.
            if (stickers.isNotEmpty()) {
                // The text is centered inside a full-width row, and because maxLines is 1,
                // horizontalScroll lets a line wider than the screen be scrolled rather than cut.
                Row(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .horizontalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Sorting the ids keeps the order stable whatever order the set yields; for
                    // example {"planet_x", "const_a"} shows the star before the planet.
                    Text(
                        stickers.sorted().joinToString(" ") { stickerEmoji(it) },
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // weight(1f) gives the grid all the height left after the header and the settings row,
            // so the gear stays at the bottom while the grid scrolls.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(destinations) { destination ->
                    DestinationButton(destination) {
                        // A tile with no nav key ignores taps entirely, so no script is spoken for
                        // it.
                        if (destination.navKey != null) {
                            // Speech is requested before navigation, so the tile's line is started
                            // as the next screen is requested.
                            narrator.speak(destination.scriptKey)
                            onNavigate(destination.navKey)
                        }
                    }
                }
            }

            // Grown-up settings button, below the grid at the end of the row.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // A 44 dp circle with a translucent fill. Tapping it speaks the gate prompt and
                // only shows the dialog; it does not navigate.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(SpaceSurface.copy(alpha = 0.7f), CircleShape)
                        .clickable {
                            narrator.speak(ScriptKey.GATE_PROMPT)
                            showGate = true
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("⚙️", fontSize = 18.sp)
                }
            }
        }

        // Both dismissal and confirmation clear the flag; confirmation also calls onNavigate with
        // GrownUpSettings.
        if (showGate) {
            GrownUpGateDialog(
                onDismiss = { showGate = false },
                onConfirmed = {
                    showGate = false
                    onNavigate(GrownUpSettings)
                },
            )
        }
    }
}

/**
 * A tile is a rounded card with a radial purple-to-surface gradient. Disabled tiles get a flat
 * surface fill, an emoji scaled to 0.85 and a faded label, but they stay clickable, and the
 * caller's onTap decides to ignore them.
 */
@Composable
private fun DestinationButton(destination: Destination, onTap: () -> Unit) {
    // Destinations without a nav key are drawn dimmed.
    val enabled = destination.navKey != null
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.radialGradient(
                    if (enabled) listOf(NebulaPurple.copy(alpha = 0.35f), SpaceSurface)
                    else listOf(SpaceSurface, SpaceSurface)
                ),
                RoundedCornerShape(26.dp),
            )
            .clickable(onClick = onTap)
            .padding(vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            destination.emoji,
            fontSize = 46.sp,
            modifier = Modifier.scale(if (enabled) 1.0f else 0.85f),
        )
        Text(
            destination.label,
            style = MaterialTheme.typography.titleMedium,
            color = if (enabled) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        )
    }
}
