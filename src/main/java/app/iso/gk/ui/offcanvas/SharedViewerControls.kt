/*
 * Builds the Compose viewer controls panel and themes it to match classic Android views. Content
 * creates throwaway themed TextView, Button, SeekBar and SwitchCompat instances, then reads their
 * text styles, tint colors and transformed labels to pass into ViewerControlsContent and
 * SettingsToggleRow. Zoom, brightness, volume and mute live in remembered Compose state, seeded
 * from controls and ViewerPlaybackSettings. Each callback rounds and clamps its input, skips
 * unchanged values, then writes to controls, the settings store or the activity window.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import app.iso.gk.R
import app.iso.gk.utils.ViewerPlaybackSettings
import app.obvoto.shared.controls.SettingsToggleRow
import app.obvoto.shared.screens.ViewerAdjustmentPage
import app.obvoto.shared.screens.ViewerControlsContent
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

internal object SharedViewerControls {

    @Composable
    fun Content(
        parent: View,
        page: ViewerAdjustmentPage,
        controls: ViewerControlsSheet.Controls,
        activity: Activity,
    ) {
        val context = parent.context
        // These probe views are remembered per context, so they are built once rather than on
        // every recomposition.
        val title = remember(context) { TextView(context) }
        val reset = remember(context) { Button(context) }
        val seek = remember(context) { SeekBar(context) }
        val switch = remember(context) { SwitchCompat(context) }
        // Sampling the background draws into a bitmap, so it is remembered and not repeated on
        // each recomposition.
        val resetContainer = remember(reset) { reset.backgroundColor() }
        val accent = parent.contentColor(R.attr.colorPrimary)
        val density = LocalDensity.current
        // Shows zoom as a percentage above 1x: a factor of 1.5 becomes 50, and factors above 4 are
        // clamped to 300.
        var zoom by remember { mutableFloatStateOf(((controls.zoom() - 1f) * 100f).coerceIn(0f, 300f)) }
        // A negative stored brightness means the system brightness is in use.
        var brightness by remember {
            // The stored value is a 0..1 fraction shown as a percent, so 0.3 becomes 30, and the
            // system case starts at the midpoint of 50.
            mutableFloatStateOf((ViewerPlaybackSettings.brightness(context).takeIf { it >= 0f } ?: 0.5f) * 100f)
        }
        // Volume is likewise a 0..1 fraction scaled to a percent.
        var volume by remember { mutableFloatStateOf(ViewerPlaybackSettings.volume(context) * 100f) }
        var muted by remember { mutableStateOf(controls.muted()) }

        ViewerControlsContent(
            page = page,
            video = controls.video,
            zoom = zoom,
            onZoom = remember(controls) {
                {
                    // Rounding to a whole percent plus the inequality check drops repeated slider
                    // events within one step. For example, 41.6 and 42.4 both give 42, so setZoom
                    // runs only once.
                    val next = it.roundToInt().coerceIn(0, 300).toFloat()
                    if (next != zoom) {
                        zoom = next
                        // Maps the percent back to a factor, so 42 becomes 1.42.
                        controls.setZoom(1f + next / 100f)
                    }
                }
            },
            onResetZoom = remember(controls) {
                {
                    zoom = 0f
                    controls.setZoom(1f)
                }
            },
            brightness = brightness,
            onBrightness = remember(context, activity) {
                {
                    val next = it.roundToInt().coerceIn(0, 100).toFloat()
                    if (next != brightness) {
                        brightness = next
                        ViewerPlaybackSettings.setBrightness(context, next / 100f)
                        // The attributes object is assigned back to the window because changing
                        // the field alone does not apply it. The value is read back from settings,
                        // so the window matches what was stored.
                        activity.window.attributes = activity.window.attributes.also {
                            it.screenBrightness = ViewerPlaybackSettings.brightness(context)
                        }
                    }
                }
            },
            onSystemBrightness = remember(context, activity) {
                {
                    // Writes the -1 sentinel straight under the "brightness" key, and sets window
                    // brightness to -1, which Android treats as no override. The slider returns to
                    // the same 50 fallback used at startup.
                    ViewerPlaybackSettings.prefs(context).edit().putFloat("brightness", -1f).apply()
                    brightness = 50f
                    activity.window.attributes = activity.window.attributes.also { it.screenBrightness = -1f }
                }
            },
            volume = volume,
            onVolume = remember(context) {
                {
                    val next = it.roundToInt().coerceIn(0, 100).toFloat()
                    if (next != volume) {
                        volume = next
                        ViewerPlaybackSettings.setVolume(context, next / 100f)
                    }
                }
            },
            muted = muted,
            onMuted = remember(controls) {
                {
                    // mute() is called only when the requested state differs, and the shown state
                    // is then re-read from controls rather than taken from the argument.
                    if (it != controls.muted()) controls.mute()
                    muted = controls.muted()
                }
            },
            style = contentStyle(density, title),
            zoomLabel = "Zoom",
            brightnessLabel = "Brightness",
            volumeLabel = "Volume",
            zoomRange = 0f..300f,
            adjustmentRange = 0f..100f,
            zoomSteps = 299,
            adjustmentSteps = 99,
            active = Color(seek.progressTintList?.defaultColor ?: accent.toArgb()),
            inactive = Color(seek.progressBackgroundTintList?.defaultColor ?: accent.toArgb()).copy(alpha = 0.24f),
            buttonColor = Color(reset.backgroundTintList?.defaultColor ?: resetContainer),
            buttonTextColor = Color(reset.currentTextColor),
            buttonStyle = contentStyle(density, reset),
            resetDisplayLabel = reset.contentDisplay("Reset view"),
            systemDisplayLabel = reset.contentDisplay("Use system brightness"),
        ) { checked, change ->
            SettingsToggleRow(
                title = "Mute",
                checked = checked,
                enabled = true,
                textStyle = contentStyle(density, switch),
                checkedTrackColor = accent,
                checkedThumbColor = parent.contentColor(R.attr.colorOnPrimary),
                uncheckedTrackColor = parent.contentColor(R.attr.colorSurfaceVariant),
                uncheckedThumbColor = parent.contentColor(R.attr.colorOnSurfaceVariant),
                uncheckedBorderColor = parent.contentColor(R.attr.colorOutline),
                modifier = Modifier.padding(horizontal = 48.dp),
                onCheckedChange = change,
            )
        }
    }

    /**
     * Converts the view's pixel text size to sp with the current density, so Compose text renders
     * at the same size as the view.
     */
    private fun contentStyle(density: Density, view: TextView) = TextStyle(
        color = Color(view.currentTextColor),
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface),
    )

    // Samples the center pixel of the rendered background to approximate its fill color.
    private fun Button.backgroundColor(): Int {
        // A 100x100 scratch bitmap; with no background drawable, the sampled pixel stays fully
        // transparent (0).
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        background?.let { drawable ->
            val prior = Rect(drawable.bounds)
            // The drawable's bounds are saved and restored around this draw, so its own layout
            // bounds are left unchanged.
            drawable.setBounds(0, 0, 100, 100)
            drawable.draw(Canvas(bitmap))
            drawable.bounds = prior
        }
        // The bitmap is recycled right after the single pixel is read.
        return bitmap.getPixel(50, 50).also { bitmap.recycle() }
    }

    /**
     * Applies the button's transformation method, such as all-caps, so the label reads as the
     * button would show it. The plain label is used when there is none.
     */
    private fun Button.contentDisplay(label: String): String =
        transformationMethod?.getTransformation(label, this)?.toString() ?: label

    /**
     * Resolves the theme attribute against this view's context.
     */
    private fun View.contentColor(@AttrRes attr: Int) = Color(MaterialColors.getColor(this, attr))
}
