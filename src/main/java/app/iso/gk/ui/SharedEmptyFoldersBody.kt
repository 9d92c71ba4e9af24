/*
 * Shows the empty-folder screen through the shared Compose UI. It keeps the latest model state in
 * Compose state: `render` replaces it, and `RenderContent` reads it and maps it to
 * `EmptyFoldersContentState`. Theme colors and the default text style come from the host activity
 * and are read once, when the object is built. The user-action callbacks are passed straight
 * through to `EmptyFoldersContent`, so this class holds no logic of its own beyond the mapping.
 */
package app.iso.gk.ui

import android.widget.TextView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import app.iso.gk.utils.EmptyFolderScan
import app.obvoto.shared.controls.SecondaryActionColors
import app.obvoto.shared.controls.secondaryActionColors
import app.obvoto.shared.screens.EmptyFolderSelection
import app.obvoto.shared.screens.EmptyFoldersContent
import app.obvoto.shared.screens.EmptyFoldersContentState
import app.obvoto.shared.screens.EmptyFoldersStyle

import com.google.android.material.color.MaterialColors

internal class SharedEmptyFoldersBody(
    private val host: EmptyFoldersActivity,
    initial: EmptyFoldersModel.State,
    private val onAdd: () -> Unit,
    private val onSystem: () -> Unit,
    private val onRemove: (String) -> Unit,
    private val onMarkers: (Boolean) -> Unit,
    private val onRun: (Boolean) -> Unit,
    private val onStop: () -> Unit,
    private val onHistory: () -> Unit
) {

    /**
     * Because this is Compose state, reading it in `RenderContent` makes that composable recompose
     * whenever `render` assigns a new value.
     */
    private val state: MutableState<EmptyFoldersModel.State> = mutableStateOf(initial)
    /**
     * The view is never shown; it is created only so its theme-resolved text color, size and
     * typeface can be copied into the Compose `TextStyle`.
     */
    val reference = TextView(host)
    val primary = color(app.iso.gk.R.attr.colorPrimary)
    val onPrimary = color(app.iso.gk.R.attr.colorOnPrimary)
    val surface = color(app.iso.gk.R.attr.colorSurface)
    val secondary: SecondaryActionColors = secondaryActionColors(surface)
    val outline = color(app.iso.gk.R.attr.colorOutline)

    fun render(value: EmptyFoldersModel.State) { state.value = value }

    /**
     * The theme attribute is resolved against the host activity's theme and its ARGB int is
     * wrapped as a Compose `Color`.
     */
    fun color(attr: Int): Color = Color(MaterialColors.getColor(host, attr, 0))

    @Composable fun RenderContent(modifier: Modifier = Modifier) {
        val value = state.value
        val density = LocalDensity.current
        // A null plan gives an empty list, so the preview is empty, the has-results flag is false
        // and the overflow count is 0.
        val folders: List<EmptyFolderScan.Candidate> = value.plan?.folders.orEmpty()
        // Only the first 100 folders are listed; the rest are reported as a count.
        val preview = folders.take(100).map { it.path.removePrefix(value.plan!!.root + "/") }
        val paths = value.paths.map { EmptyFolderSelection(it, it) }
        // The overflow count is size minus 100, floored at 0, so 250 folders give 150 and 40 give
        // 0.
        val content = EmptyFoldersContentState(
            paths, value.enabled, value.markers, value.busy, value.status,
            folders.isNotEmpty(), preview, (folders.size - 100).coerceAtLeast(0)
        )
        val style = EmptyFoldersStyle(
            TextStyle(
                Color(reference.currentTextColor),
                with(density) { reference.textSize.toSp() },
                fontFamily = FontFamily(reference.typeface)
            ),
            secondary.container, secondary.content, primary, onPrimary, surface, outline
        )
        // Both run actions share `onRun`: the first passes false and the second passes true.
        EmptyFoldersContent(
            content, style, onAdd, onRemove, onMarkers, { onRun(false) }, { onRun(true) },
            onStop, modifier, onHistory = onHistory, onSystemAdd = onSystem
        )
    }
}
