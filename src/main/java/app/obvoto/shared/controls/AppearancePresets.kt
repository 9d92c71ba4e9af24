/*
 * Renders a horizontally scrolling row of circular colour swatches that acts as a single-choice
 * group, along with a fixed list of twelve hex strings and a check for six-digit hex text. The
 * caller owns the selection: it passes the selected hex in and receives the tapped preset through
 * onSelect, so the row shows a change only after the caller updates selectedHex.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val appearancePresetHexes = listOf(
    "365E9D", "006C4C", "006A6A", "00658E", "6750A4", "8B418F",
    "A53E61", "9C4233", "875200", "666000", "526600", "53616B"
)

private val appearanceHexPattern = Regex("[0-9a-fA-F]{6}")

/**
 * matches needs the whole string to fit the pattern, so a leading '#' or surrounding spaces make
 * it false.
 */
fun isAppearanceHex(value: String) = value.matches(appearanceHexPattern)

@Composable
fun AppearancePresets(
    presets: List<AppearancePreset>,
    selectedHex: String?,
    onSelect: (AppearancePreset) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    outline: Color = Color.Transparent,
    showSelectionMark: Boolean = true,
) {
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        presets.forEach { preset ->
            val selected = preset.hex.equals(selectedHex, ignoreCase = true)
            // Clipping before background keeps the fill inside the circle; with the default
            // transparent outline the border does not show.
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(preset.color)
                    .border(1.dp, outline, CircleShape)
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { onSelect(preset) },
                    )
                    .semantics { contentDescription = "Use color #${preset.hex}" },
                contentAlignment = Alignment.Center,
            ) {
                if (selected && showSelectionMark) {
                    Text(
                        text = "\u2713",
                        color = if (preset.color.luminance() > 0.179) Color.Black else Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** One preset swatch: its RGB hex and the colour it seeds. */
data class AppearancePreset(val hex: String, val seed: Color) {
    /**
     * Returns seed unchanged, so the swatch fill is the seed colour.
     */
    val color: Color get() = seed
}
