/*
 * Provides the Compose colours: a fixed light Material 3 scheme built from the palette constants,
 * a composable that applies it to its content, and a mapping from level names to accent colours.
 * levelColor lowercases its input without trimming, so " vip" falls through to the muted grey;
 * Rarity.colors trims first.
 */
package net.taldario.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF7C6EE6)
val Ink = Color(0xFF1F1B2E)
val Mute = Color(0xFF5D5873)
val Surface0 = Color(0xFFF6F4FF)

/**
 * Slots not set here keep the defaults from lightColorScheme.
 */
private val scheme: ColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    secondary = Color(0xFFAB9FF2),
    background = Surface0,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEFEBFF),
)

@Composable
fun PtgTheme(content: @Composable () -> Unit) {
    // Content reading MaterialTheme.colorScheme always gets this light scheme, whatever the system
    // dark-mode setting.
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Accent colour for a level name; unknown levels get a muted default. */
fun levelColor(level: String): Color = when (level.lowercase()) {
    "legendary", "mythic", "vvip" -> Color(0xFFE5484D)
    "uncommon" -> Color(0xFF22A06B)
    "vip", "epic" -> Color(0xFFB45CF0)
    "rare" -> Color(0xFF3B82F6)
    else -> Color(0xFF8B87A0)
}
