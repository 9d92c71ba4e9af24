/*
 * Composables that build an appearance settings form: an intro heading, then a column with a theme
 * mode selector, a live preview, a color wheel, a hex field, preset swatches and a reset control.
 * The form keeps no state of its own. Mode, hex text, the selected preset and the preview colors
 * all come from the caller, and each change goes back out through a callback, so the caller must
 * pass updated values back in for the form to show them. One sheetStyle flag switches spacing,
 * typography, swatch size and outlines between a sheet layout and a plain one.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * In sheet style the title is a 24.sp headline with 8.dp vertical padding; otherwise it is a bold
 * headline with no padding.
 */
@Composable
fun AppearanceIntro(
    sheetStyle: Boolean = false,
) {
    val titleStyle = if (sheetStyle) {
        MaterialTheme.typography.headlineSmall.copy(fontSize = 24.sp)
    } else {
        MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
    }
    val titleModifier = if (sheetStyle) Modifier.padding(vertical = 8.dp) else Modifier
    Text(
        text = "Make obvoTo yours",
        modifier = titleModifier,
        style = titleStyle,
    )
    // This reuses the title's modifier, so in sheet style the body text also gets 8.dp vertical
    // padding.
    Text(
        text = "Choose a theme and primary color. You can change these anytime in Settings.",
        modifier = titleModifier,
    )
}

/**
 * wheelColor defaults to previewColor, so the wheel follows the preview unless the caller passes a
 * different color.
 */
@Composable
fun AppearanceForm(
    mode: String?,
    previewColor: Color,
    previewForeground: Color,
    hex: String,
    selectedHex: String?,
    onMode: (String) -> Unit,
    onWheel: (Color) -> Unit,
    onHex: (String) -> Unit,
    onPreset: (AppearancePreset) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    hexModifier: Modifier = Modifier,
    hexError: String? = null,
    wheelColor: Color = previewColor,
    previewSurface: Color? = null,
    description: String? = null,
    sheetStyle: Boolean = false,
) {
    // remember has no keys here, so the preset list is built once when this composable first
    // enters the composition and then reused on recomposition.
    val presets = remember {
        appearancePresetHexes.map { hex ->
            // Preset hexes are RGB only; force a fully opaque alpha.
            val argb = hex.toLong(16) or 0xFF000000L
            AppearancePreset(
                hex = hex,
                seed = Color(argb),
            )
        }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (sheetStyle) 0.dp else 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AppearanceFormHeading(text = "APPEARANCE", sheetStyle = sheetStyle)
        AppearanceModeSelector(selected = mode, onSelect = onMode, fillWidth = sheetStyle)
        if (sheetStyle) {
            val previewTextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp)
            val previewPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
            // The background is applied before the padding, so the 16.dp/14.dp inset sits inside
            // the rounded surface. With no previewSurface, the theme surface color is used.
            AppearancePreview(
                accent = previewColor,
                foreground = previewForeground,
                modifier = Modifier
                    .background(
                        color = previewSurface ?: MaterialTheme.colorScheme.surface,
                        shape = RoundedCornerShape(16.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                sample = "Aa  ·  obvoTo",
                style = previewTextStyle,
                padding = previewPadding,
                alignment = Alignment.Center,
            )
        } else {
            AppearancePreview(
                accent = previewColor,
                foreground = previewForeground,
            )
        }
        AppearanceFormHeading(text = "PRIMARY COLOR", sheetStyle = sheetStyle)
        // When description is null, nothing is drawn between the heading and the wheel.
        if (description != null) {
            Text(
                text = description,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        AppearanceColorWheel(
            color = wheelColor,
            onColor = onWheel,
            compact = sheetStyle,
        )
        AppearanceHexField(
            value = hex,
            onValueChange = onHex,
            modifier = hexModifier,
            error = hexError,
            sheetStyle = sheetStyle,
        )
        // In plain style the outline is transparent, so the swatches show no visible border.
        AppearancePresets(
            presets = presets,
            selectedHex = selectedHex,
            onSelect = onPreset,
            size = if (sheetStyle) 48.dp else 44.dp,
            outline = if (sheetStyle) MaterialTheme.colorScheme.outline else Color.Transparent,
        )
        AppearanceResetColor(onReset = onReset, sheetStyle = sheetStyle)
    }
}

/**
 * In sheet style a heading is 12.sp text in the primary color with 24.dp/8.dp padding; otherwise
 * it uses the labelLarge style.
 */
@Composable
private fun AppearanceFormHeading(
    text: String,
    sheetStyle: Boolean,
) {
    if (sheetStyle) {
        Text(
            text = text,
            modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
        )
    } else {
        Text(text = text, style = MaterialTheme.typography.labelLarge)
    }
}
