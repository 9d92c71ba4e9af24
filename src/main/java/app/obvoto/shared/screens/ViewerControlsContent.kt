/*
 * Builds the media viewer's adjustment panel from the shared slider, toggle and adjustment
 * controls. ViewerAdjustmentLayout stacks a navigation slot, an optional gesture hint and a
 * controls slot. ViewerControlsContent decides which controls appear for the selected page. Every
 * value comes in as a parameter and every change goes out through a callback, so the caller must
 * feed updated values back for the controls to reflect them. Colors and text styles default to the
 * MaterialTheme scheme and are handed unchanged to each control.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsSlider
import app.obvoto.shared.controls.SettingsToggleRow
import app.obvoto.shared.controls.ViewerAdjustment

/**
 * Stacks the navigation, an optional gesture hint (shown only when [gestureTextStyle] is set) and the controls.
 */
@Composable
fun ViewerAdjustmentLayout(
    modifier: Modifier = Modifier,
    navigation: @Composable () -> Unit = {},
    gestureTextStyle: TextStyle? = null,
    gesturePadding: PaddingValues = PaddingValues(),
    controls: @Composable () -> Unit,
) {
    // Children appear top to bottom in call order, so the navigation always sits above the hint
    // and the controls.
    Column(modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        navigation()
        // When gestureTextStyle is null, neither the hint nor its padding is laid out.
        gestureTextStyle?.let {
            BasicText(
                "Touch: pinch and move with two fingers. Mouse: hold the left button and scroll to zoom; drag to pan. Scroll without holding to switch media.",
                Modifier.padding(gesturePadding),
                it,
            )
        }
        controls()
    }
}

/**
 * Renders the controls for one page. VIEW shows zoom and then brightness, ZOOM or BRIGHTNESS shows
 * only that one, and SOUND shows volume and mute only when video is true. A SOUND page for a still
 * item therefore renders an empty column.
 */
@Composable
fun ViewerControlsContent(
    page: ViewerAdjustmentPage,
    video: Boolean,
    zoom: Float,
    onZoom: (Float) -> Unit,
    onResetZoom: () -> Unit,
    brightness: Float,
    onBrightness: (Float) -> Unit,
    onSystemBrightness: () -> Unit,
    volume: Float,
    onVolume: (Float) -> Unit,
    muted: Boolean,
    onMuted: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    zoomTitle: String = "Zoom",
    zoomLabel: String = "Media zoom",
    brightnessLabel: String = "Viewer brightness",
    volumeLabel: String = "Video volume",
    zoomRange: ClosedFloatingPointRange<Float> = 1f..4f,
    adjustmentRange: ClosedFloatingPointRange<Float> = 0f..1f,
    zoomSteps: Int = 0,
    adjustmentSteps: Int = 0,
    active: Color = MaterialTheme.colorScheme.primary,
    inactive: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
    filledReset: Boolean = false,
    buttonColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    buttonTextColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
    buttonStyle: TextStyle = style,
    resetDisplayLabel: String = "Reset view",
    systemDisplayLabel: String = "Use system brightness",
    muteControl: (@Composable (checked: Boolean, onChecked: (Boolean) -> Unit) -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Zoom uses zoomRange, which defaults to 1f..4f. Its steps default to 0, which is passed
        // on to the slider as is. The fixed "Reset view" text is passed by position, while
        // resetDisplayLabel is passed separately by name.
        if (page == ViewerAdjustmentPage.VIEW || page == ViewerAdjustmentPage.ZOOM) ViewerAdjustment(
            zoomTitle,
            zoomLabel,
            zoom,
            onZoom,
            zoomRange,
            "Reset view",
            onResetZoom,
            steps = zoomSteps,
            style = style,
            active = active,
            inactive = inactive,
            filledReset = filledReset,
            buttonColor = buttonColor,
            buttonTextColor = buttonTextColor,
            buttonStyle = buttonStyle,
            resetDisplayLabel = resetDisplayLabel,
        )
        // Brightness shares adjustmentRange and adjustmentSteps with the volume slider, so
        // changing either one affects both controls. onSystemBrightness is wired where the zoom
        // block has onResetZoom.
        if (page == ViewerAdjustmentPage.VIEW || page == ViewerAdjustmentPage.BRIGHTNESS) ViewerAdjustment(
            "Brightness",
            brightnessLabel,
            brightness,
            onBrightness,
            adjustmentRange,
            "Use system brightness",
            onSystemBrightness,
            steps = adjustmentSteps,
            style = style,
            active = active,
            inactive = inactive,
            filledReset = filledReset,
            buttonColor = buttonColor,
            buttonTextColor = buttonTextColor,
            buttonStyle = buttonStyle,
            resetDisplayLabel = systemDisplayLabel,
        )
        // Volume and mute appear only on the SOUND page for video. The VIEW page never includes
        // them.
        if (video && page == ViewerAdjustmentPage.SOUND) {
            BasicText("Volume", style = style)
            SettingsSlider(
                volumeLabel, volume, onVolume, valueRange = adjustmentRange, steps = adjustmentSteps,
                activeTrackColor = active, inactiveTrackColor = inactive,
            )
            // Invoking a composable lambda yields Unit, which is non-null, so the elvis falls back
            // to the built-in toggle only when muteControl is null. Either way the control
            // receives the same muted value and onMuted callback.
            muteControl?.invoke(muted, onMuted)
                ?: SettingsToggleRow(
                    "Mute",
                    muted,
                    true,
                    textStyle = style,
                    checkedTrackColor = active,
                    checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                    uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant,
                    uncheckedThumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    uncheckedBorderColor = MaterialTheme.colorScheme.outline,
                    minHeight = 48.dp,
                    onCheckedChange = onMuted,
                )
        }
    }
}
