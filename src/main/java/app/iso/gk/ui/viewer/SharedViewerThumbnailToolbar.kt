/*
 * Hosts a Compose thumbnail toolbar inside a classic FrameLayout so view-based screens can embed
 * it. The host pushes display state through render(), which swaps a single Compose-backed state
 * object and causes the content to recompose. The host receives user actions through the three
 * callback properties. Pin and column controls are driven entirely by that state, and a null pin
 * flag leaves the pin slot null.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerIconButton

class SharedViewerThumbnailToolbar(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    /**
     * Snapshot of everything the toolbar shows; pinned is null when no pin button should be built,
     * and columns 0 leads to maxColumns 0.
     */
    private data class ToolbarState(
        val expanded: Boolean,
        val pinned: Boolean?,
        val columns: Int,
    )

    /**
     * Backed by Compose state, so each assignment in render() recomposes the content; it starts
     * collapsed, with no pin and zero columns.
     */
    private var ui by mutableStateOf(ToolbarState(expanded = false, pinned = null, columns = 0))
    /**
     * The host assigns these after construction; onColumns receives the column count chosen in the
     * toolbar.
     */
    var onToggle: () -> Unit = {}
    var onPin: () -> Unit = {}
    var onColumns: (Int) -> Unit = {}

    init {
        addView(
            ComposeView(context).apply {
                // The composition outlives detach and reattach and is disposed only when the view
                // tree's lifecycle owner is destroyed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // Reading ui once gives the whole content one consistent state and subscribes
                    // this composition to later render() calls.
                    val current = ui
                    // Only counts 1 and 2 are resolved; the description lambda maps 1 to oneLabel
                    // and any other value to twoLabel, and it is rebuilt only when either label
                    // changes.
                    val oneLabel = pluralStringResource(R.plurals.viewer_thumbnail_columns, 1, 1)
                    val twoLabel = pluralStringResource(R.plurals.viewer_thumbnail_columns, 2, 2)
                    // For example, render(expanded, columns = 1) gives columnCount 1 and
                    // maxColumns 2, while columns 0 gives maxColumns 0; onColumnSelected reads the
                    // onColumns property on each call, so reassigning it takes effect without
                    // recomposition.
                    app.obvoto.shared.screens.ViewerThumbnailToolbar(
                        columnCount = current.columns,
                        maxColumns = if (current.columns > 0) 2 else 0,
                        columnDescription = remember(oneLabel, twoLabel) {
                            { columns: Int -> if (columns == 1) oneLabel else twoLabel }
                        },
                        onColumnSelected = remember { { columns: Int -> onColumns(columns) } },
                        modifier = Modifier.fillMaxSize(),
                        columnTint = Color.White,
                        fillColumnHeight = true,
                        pin = current.pinned?.let { pinned ->
                            {
                                // With pinned true the icon is fully opaque, selected and labelled
                                // for unpinning; with false it is drawn at 45% alpha with the pin
                                // label.
                                ThumbnailIcon(
                                    resource = R.drawable.ic_pin,
                                    label = stringResource(
                                        if (pinned) R.string.viewer_unpin_thumbnails
                                        else R.string.viewer_pin_thumbnails,
                                    ),
                                    click = onPin,
                                    tint = Color.White.copy(alpha = if (pinned) 1f else .45f),
                                    selected = pinned,
                                )
                            }
                        },
                        toggle = {
                            ThumbnailIcon(
                                resource = if (current.expanded) R.drawable.ic_arrow_right
                                else R.drawable.ic_arrow_left,
                                label = stringResource(
                                    if (current.expanded) R.string.viewer_hide_thumbnails
                                    else R.string.viewer_show_thumbnails,
                                ),
                                click = onToggle,
                            )
                        },
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Replaces the whole state, so calling render(expanded) alone also clears the pin slot and
     * resets columns to 0.
     */
    fun render(expanded: Boolean, pinned: Boolean? = null, columns: Int = 0) {
        ui = ToolbarState(expanded, pinned, columns)
    }

    /**
     * Shared button shape for both slots: a 24dp icon in a 46dp target filling the toolbar height;
     * selected stays null unless the caller passes it, as only the pin button does.
     */
    @Composable
    private fun ThumbnailIcon(
        @DrawableRes resource: Int,
        label: String,
        click: () -> Unit,
        tint: Color = Color.White,
        selected: Boolean? = null,
    ) {
        ViewerIconButton(
            painter = painterResource(resource),
            contentDescription = label,
            onClick = click,
            modifier = Modifier.fillMaxHeight(),
            iconSize = 24.dp,
            tint = tint,
            targetSize = 46.dp,
            selected = selected,
        )
    }
}
