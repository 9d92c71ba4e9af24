/*
 * Appends a row of shortcut actions to a LinearLayout by hosting the shared Compose row in a
 * full-width ComposeView. Each action triple gives a label, which also looks up its detail text, a
 * drawable resource for its icon, and a click callback. The items, the icon bitmaps and the click
 * handler are all indexed by the same position i, so their order must match the actions list.
 */
package app.iso.gk.ui.offcanvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.BrowseShortcut
import app.obvoto.shared.controls.BrowseShortcutRow
import com.google.android.material.color.MaterialColors

/**
 * Hosts the shared [BrowseShortcutRow] in an Android [LinearLayout]. Each
 * action's icon is drawn into a Bitmap; the app's TextViews supply the text
 * styles.
 */
object SharedBrowseShortcuts {

    fun add(
        parent: LinearLayout,
        actions: List<Triple<String, Int, () -> Unit>>,
        details: Map<String, String>
    ) {
        val ctx = parent.context

        val ttAction = TextView(ctx)
        ttAction.textSize = 12f

        val ttDetail = TextView(ctx)
        ttDetail.textSize = 11f

        // Icon bitmaps are drawn in white and tinted with the primary color when shown.
        val primary = MaterialColors.getColor(parent, R.attr.colorPrimary)
        // Rasterized once per add call, outside composition. mutate keeps the white tint off the
        // drawable state that other users of the resource share. checkNotNull throws if resId
        // yields no drawable.
        val iconBitmaps = actions.map { (_, resId, _) ->
            val drawable = checkNotNull(AppCompatResources.getDrawable(ctx, resId))
                .mutate().apply { setTint(android.graphics.Color.WHITE) }
            // 32dp rounded to the nearest pixel: at density 2.75, 88 + 0.5 truncates to 88px, and
            // at density 1.5, 48 + 0.5 truncates to 48px.
            val sizePx = (32 * ctx.resources.displayMetrics.density + 0.5f).toInt()
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, sizePx, sizePx)
            drawable.draw(Canvas(bitmap))
            bitmap.asImageBitmap()
        }

        val cv = ComposeView(ctx)
        cv.id = View.generateViewId()
        cv.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        cv.setContent {
            val density = LocalDensity.current
            // An action whose label has no key in details gets an empty detail line. Actions with
            // duplicate labels show the same detail.
            val items = actions.map { (info, _, _) -> BrowseShortcut(info, details[info] ?: "") }
            val actionStyle = TextStyle(
                color = Color(ttAction.currentTextColor),
                fontSize = with(density) { ttAction.textSize.toSp() },
                fontFamily = FontFamily(ttAction.typeface)
            )
            // The detail text uses the TextView's colour at 75% opacity, so it reads dimmer than
            // the action text.
            val detailStyle = TextStyle(
                color = Color(ttDetail.currentTextColor).copy(alpha = 0.75f),
                fontSize = with(density) { ttDetail.textSize.toSp() },
                fontFamily = FontFamily(ttDetail.typeface)
            )
            // Stays the same lambda while actions compares equal across recompositions. The row
            // passes back a tapped index, and this runs that action's callback.
            val onClick = remember(actions) {
                { i: Int -> actions[i].third() }
            }
            BrowseShortcutRow(items, actionStyle, detailStyle, onClick) { i, mod ->
                Image(
                    bitmap = iconBitmaps[i],
                    contentDescription = null,
                    modifier = mod,
                    colorFilter = ColorFilter.tint(Color(primary))
                )
            }
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        parent.addView(cv, LinearLayout.LayoutParams(-1, -2))
    }
}
