/*
 * Appends a row of icon buttons to the menu's column, hosted in a ComposeView. Each action is a
 * triple of label, drawable resource and numeric id. The icons are rasterized to bitmaps once, up
 * front, and the row reads them by id string. Selection converts that string back to the Int id
 * before calling onAction. Actions and enabled are captured when the row is added, so the row does
 * not change if they change later.
 */
package app.iso.gk.ui.offcanvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.IconActionEntry
import app.obvoto.shared.controls.IconActionRow
import com.google.android.material.color.MaterialColors

object SharedViewerQuickActions {
    fun add(
        menu: GroupedMenuUi,
        actions: List<Triple<String, Int, Int>>,
        enabled: Boolean,
        onAction: (Int) -> Unit,
    ) {
        // This unattached TextView only provides the themed label color and typeface at 12sp.
        val labelView = TextView(menu.context).apply { textSize = 12f }
        val iconTint = Color(MaterialColors.getColor(menu.column, R.attr.colorPrimary))
        // Converts 32dp to pixels, rounded to nearest. At a density of 2.75, 32 × 2.75 + 0.5 =
        // 88.5 truncates to 88.
        val iconSizePx = (32 * menu.context.resources.displayMetrics.density + 0.5f).toInt()
        // Icons are pre-rendered in white and tinted when drawn, keyed by action id.
        val icons = actions.associate { (_, iconRes, actionId) ->
            val drawable = checkNotNull(AppCompatResources.getDrawable(menu.context, iconRes)).mutate().apply { setTint(android.graphics.Color.WHITE) }
            // mutate() gives this drawable its own state, so the white tint does not leak to other
            // users of the same resource. If two actions share an id, associate keeps the later
            // icon.
            val image = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, iconSizePx, iconSizePx)
            drawable.draw(Canvas(image))
            // The id becomes a String because IconActionEntry ids are Strings; onSelect parses it
            // back with toInt.
            actionId.toString() to image.asImageBitmap()
        }
        menu.column.addView(
            ComposeView(menu.context).apply {
                tag = "quickActions"
                // The composition is disposed when the view leaves the window, which releases the
                // captured callbacks and bitmaps.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    val density = LocalDensity.current
                    // Every entry id comes from the same actions list as the icons map, so the
                    // checkNotNull lookup below finds a bitmap.
                    IconActionRow(
                        actions = actions.map { (label, _, action) ->
                            IconActionEntry(id = action.toString(), label = label)
                        },
                        onSelect = { onAction(it.toInt()) },
                        labelStyle = TextStyle(
                            color = Color(labelView.currentTextColor),
                            fontSize = with(density) { labelView.textSize.toSp() },
                            fontFamily = FontFamily(labelView.typeface),
                        ),
                        enabled = enabled,
                        icon = { item, modifier ->
                            Image(
                                bitmap = checkNotNull(icons[item.id]),
                                contentDescription = null,
                                modifier = modifier,
                                colorFilter = ColorFilter.tint(iconTint),
                            )
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
}
