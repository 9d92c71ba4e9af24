/*
 * Replaces the subfolder shortcut list in a path header with a ComposeView that draws a
 * HorizontalBrowseStrip of folder buttons. Each button copies its text, border, background, corner
 * and spacing values from an off-screen outlined MaterialButton, so it follows the theme. `bind`
 * supplies the folders and the click handler. Folders and parentIdentity are Compose state, so
 * changing either recomposes the strip. The host is hidden whenever the folder list is empty.
 */
package app.iso.gk.viewholder

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.databinding.CardPathHeaderBinding
import app.obvoto.shared.controls.BrowseFolderShortcut
import app.obvoto.shared.controls.HorizontalBrowseStrip
import com.google.android.material.button.MaterialButton

internal class SharedSubfolderStrip(binding: CardPathHeaderBinding) {
    /**
     * Compose state passed to the strip. Setting it recomposes the strip without a new bind.
     */
    var parentIdentity: String? by mutableStateOf<String?>(null)

    private var folders by mutableStateOf(emptyList<PathHeaderViewHolder.FolderShortcut>())
    /**
     * A plain field, not state. Clicks read it at click time, so the handler from the latest bind
     * is the one called.
     */
    private var open: (PathHeaderViewHolder.FolderShortcut) -> Unit = {}
    private val host = ComposeView(binding.root.context)

    // Off-screen outlined button whose resolved theme values style the compose shortcuts.
    private val styleReference =
        MaterialButton(binding.root.context, null, R.attr.materialButtonOutlinedStyle).apply {
            isAllCaps = false
            maxLines = 1
            textSize = 12f
        }

    init {
        // Swap the recycler for the compose host at the same position in its parent.
        val source = binding.subfolderShortcuts
        val parent = source.parent as ViewGroup
        val index = parent.indexOfChild(source)
        val layoutParameters = source.layoutParams
        parent.removeView(source)
        host.id = source.id
        host.contentDescription = source.contentDescription
        // Stays hidden until bind receives a non-empty list.
        host.visibility = View.GONE
        parent.addView(host, index, layoutParameters)
        host.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        host.setContent { SubfolderContent() }
    }

    @Composable
    private fun SubfolderContent() {
        HorizontalBrowseStrip(
            entries = folders,
            parentIdentity = parentIdentity,
            itemKey = { it.path },
            gap = 6.dp,
            content = { FolderItem(it) }
        )
    }

    @Composable
    private fun FolderItem(folder: PathHeaderViewHolder.FolderShortcut) {
        val style = styleReference
        val density = LocalDensity.current
        // A 48dp button height minus the top and bottom insets, never below 1px. At density 2 with
        // 6px insets it is 96 - 12 = 84. The corner size is resolved against this square, so
        // relative corner sizes scale with the visible button.
        val itemDiameter =
            (48 * style.resources.displayMetrics.density - style.insetTop - style.insetBottom).coerceAtLeast(1f)
        BrowseFolderShortcut(
            label = folder.name,
            onClick = remember(this, folder) { { open(folder) } },
            textStyle = with(density) {
                TextStyle(
                    color = Color(style.currentTextColor),
                    fontSize = style.textSize.toSp(),
                    fontFamily = FontFamily(style.typeface),
                    letterSpacing = (style.letterSpacing * style.textSize).toSp()
                )
            },
            borderColor = Color(style.strokeColor?.defaultColor ?: style.currentTextColor),
            backgroundColor = Color(style.backgroundTintList?.defaultColor ?: Color.Transparent.toArgb()),
            modifier = Modifier.fillMaxHeight(),
            cornerRadius = with(density) {
                style.shapeAppearanceModel.topLeftCornerSize
                    .getCornerSize(RectF(0f, 0f, itemDiameter, itemDiameter)).toDp()
            },
            borderWidth = with(density) { style.strokeWidth.toDp() },
            minimumWidth = with(density) { style.minimumWidth.toDp() },
            horizontalPadding = with(density) { style.paddingStart.toDp() },
            insetTop = with(density) { style.insetTop.toDp() },
            insetBottom = with(density) { style.insetBottom.toDp() }
        )
    }

    fun bind(
        items: List<PathHeaderViewHolder.FolderShortcut>,
        onOpen: (PathHeaderViewHolder.FolderShortcut) -> Unit
    ) {
        open = onOpen
        // Copied, so later changes to the caller's list don't alter what is shown.
        folders = items.toList()
        host.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }
}
