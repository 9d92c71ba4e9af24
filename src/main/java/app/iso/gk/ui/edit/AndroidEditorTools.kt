/*
 * Defines the video and photo editor toolbars as ordered lists of tool entries and renders such a
 * list inside a ComposeView. mountEditorTools sizes the host view for a horizontal strip, then
 * sets Compose content that turns each tool into an EditorToolAction with resolved strings and
 * per-tool callbacks and hands the list to EditorToolStrip. The callers isEnabled, onLongPress,
 * labelColor and onClick all receive tool.id, so the ids in these lists are what host code matches
 * on. withToolAfterMusic splices an extra entry into a list before it is mounted.
 */
package app.iso.gk.ui.edit

import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.galleryActionPainter
import app.obvoto.shared.screens.EditorToolAction
import app.obvoto.shared.screens.EditorToolStrip
import app.obvoto.shared.screens.editorToolWidth
import kotlin.math.roundToInt

/**
 * List order is display order; the last argument sets a spoken label that differs from the visible
 * one.
 */
val videoEditorTools = listOf(
    AndroidEditorTool(R.id.btnMergeVideos, R.string.merge, R.drawable.ic_merge),
    AndroidEditorTool(R.id.btnTrim, R.string.trim, R.drawable.ic_trim),
    AndroidEditorTool(R.id.btnVideoFilters, R.string.filters, R.drawable.ic_video_filters),
    AndroidEditorTool(R.id.btnCrop, R.string.crop, R.drawable.ic_crop),
    AndroidEditorTool(R.id.btnText, R.string.text, R.drawable.ic_text_fields),
    AndroidEditorTool(R.id.btnBackgroundMusic, R.string.music, R.drawable.ic_audiotrack),
    AndroidEditorTool(R.id.btnSilent, R.string.mute, R.drawable.ic_silent, accessibilityLabelRes = R.string.editor_remove_audio),
    AndroidEditorTool(R.id.btnFadeIn, R.string.fade_in, R.drawable.ic_fade_in_out),
    AndroidEditorTool(R.id.btnFadeOut, R.string.fade_out, R.drawable.ic_transition_fade),
    AndroidEditorTool(R.id.btnFadeInOut, R.string.fade_in_out, R.drawable.ic_transition_in_out),
    AndroidEditorTool(R.id.btnGif, R.string.editor_gif_tool, R.drawable.ic_gif),
    AndroidEditorTool(R.id.btnVideoPip, R.string.video_pip, R.drawable.ic_video_pip),
    AndroidEditorTool(R.id.btnPip, R.string.pip, R.drawable.ic_pip),
    AndroidEditorTool(R.id.btnRotate, R.string.rotate, R.drawable.ic_rotate),
    AndroidEditorTool(R.id.btnReverse, R.string.reverse, R.drawable.ic_reverse),
    AndroidEditorTool(R.id.btnStopMotion, R.string.stop_m, R.drawable.ic_stop_motion),
    AndroidEditorTool(R.id.btnFlipHorizontal, R.string.flip_h, R.drawable.ic_flip),
    AndroidEditorTool(R.id.btnFlipVertical, R.string.flip_v, R.drawable.ic_flip_vertical)
)

/**
 * Nothing here has the id R.id.btnBackgroundMusic, so withToolAfterMusic on this list puts the new
 * tool first.
 */
val photoEditorTools = listOf(
    AndroidEditorTool(R.id.btnSlideshow, R.string.slideshow, R.drawable.ic_slideshow),
    AndroidEditorTool(R.id.btnPhotoFilters, R.string.filters, R.drawable.ic_video_filters),
    AndroidEditorTool(R.id.btnPhotoCrop, R.string.crop, R.drawable.ic_crop),
    AndroidEditorTool(R.id.btnPhotoText, R.string.text, R.drawable.ic_text_fields),
    AndroidEditorTool(R.id.btnPhotoMusic, R.string.add_music, R.drawable.ic_audiotrack),
    AndroidEditorTool(R.id.btnPhotoFadeIn, R.string.fade_in, R.drawable.ic_fade_in_out),
    AndroidEditorTool(R.id.btnPhotoFadeOut, R.string.fade_out, R.drawable.ic_transition_fade),
    AndroidEditorTool(R.id.btnPhotoFadeBoth, R.string.fade_in_out, R.drawable.ic_transition_in_out),
    AndroidEditorTool(R.id.btnPhotoGif, R.string.editor_gif_tool, R.drawable.ic_gif),
    AndroidEditorTool(R.id.btnPhotoVideoPip, R.string.video_pip, R.drawable.ic_video_pip),
    AndroidEditorTool(R.id.btnPhotoPip, R.string.editor_photo_pip, R.drawable.ic_pip),
    AndroidEditorTool(R.id.btnPhotoRotate, R.string.rotate, R.drawable.ic_rotate),
    AndroidEditorTool(R.id.btnPhotoStopMotion, R.string.editor_stop_motion, R.drawable.ic_stop_motion),
    AndroidEditorTool(R.id.btnPhotoFlipH, R.string.flip_h, R.drawable.ic_flip),
    AndroidEditorTool(R.id.btnPhotoFlipV, R.string.flip_v, R.drawable.ic_flip_vertical),
    AndroidEditorTool(R.id.btnPhotoSticker, R.string.editor_stickers, R.drawable.ic_sticker),
    AndroidEditorTool(R.id.btnPhotoEmoji, R.string.editor_emoji, R.drawable.ic_emoji_emotions),
    AndroidEditorTool(R.id.btnPhotoBrush, R.string.brush, R.drawable.ic_brush),
    AndroidEditorTool(R.id.btnPhotoEraser, R.string.editor_eraser, R.drawable.ic_rubber)
)

// Inserts the tool right after the background music tool, or at the front if there is none.
fun List<AndroidEditorTool>.withToolAfterMusic(
    tool: AndroidEditorTool
): List<AndroidEditorTool> {
    // indexOfFirst gives -1 when nothing matches, so the index becomes 0; with music at index 5 it
    // is 6. Only the first match counts.
    val insertIndex = indexOfFirst { it.id == R.id.btnBackgroundMusic } + 1
    // Builds a new list and leaves the receiver unchanged.
    return take(insertIndex) + tool + drop(insertIndex)
}

fun ComposeView.mountEditorTools(
    tools: List<AndroidEditorTool>,
    vertical: Boolean = false,
    disabledAlpha: Float = 0.5f,
    itemWidth: Dp = editorToolWidth,
    itemHeight: Dp = 48.dp,
    toolbarEnabled: () -> Boolean = { true },
    isEnabled: (Int) -> Boolean = { true },
    onLongPress: (Int) -> (() -> Unit)? = { null },
    labelColor: (Int) -> Color? = { null },
    onClick: (Int) -> Unit
) {
    if (!vertical) {
        // Converts dp to pixels by hand, e.g. density 2.75 and 72 dp give 198 px, so 18 tools need
        // 3564 px. The view must already have layout params, since their width is assigned here.
        val itemWidthPx = (resources.displayMetrics.density * itemWidth.value).roundToInt()
        layoutParams = layoutParams.apply { width = itemWidthPx * tools.size }
    }
    // Keeps the composition alive across detach and reattach and disposes it only when the view
    // tree's lifecycle is destroyed.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent {
        SharedAndroidTheme(this) {
            // The per-id lambdas run during composition, so the actions reflect their values at
            // each recomposition.
            val actions = tools.map { tool ->
                EditorToolAction(
                    key = tool,
                    label = stringResource(tool.label),
                    enabled = isEnabled(tool.id),
                    accessibilityLabel = tool.accessibilityLabelRes?.let { stringResource(it) }
                        ?: tool.accessibilityLabel,
                    onLongClick = onLongPress(tool.id),
                    labelColor = labelColor(tool.id)
                )
            }
            // Keyed on onClick, the same lambda instance survives recompositions until a different
            // onClick is passed; it maps the tool back to its id.
            val toolClick = remember(onClick) { { tool: AndroidEditorTool -> onClick(tool.id) } }
            // The tool object is the action key, so the icon lambda receives it and paints
            // tool.icon.
            EditorToolStrip(
                actions = actions,
                vertical = vertical,
                enabled = toolbarEnabled(),
                onAction = toolClick,
                disabledAlpha = disabledAlpha,
                itemWidth = itemWidth,
                itemHeight = itemHeight
            ) { tool -> galleryActionPainter(tool.icon) }
        }
    }
}
