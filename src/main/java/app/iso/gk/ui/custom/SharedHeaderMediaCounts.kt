/*
 * Replaces each header row's icon and count views with one ComposeView drawing CountFilterContent,
 * while keeping the old views as the data source. They are detached from the row, but screens can
 * keep writing text, colour, visibility and drawable to them. A Mirror for each row copies those
 * values into Compose state when it is created and before every frame while the row is attached.
 */
package app.iso.gk.ui.custom

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.core.graphics.drawable.toBitmap
import app.iso.gk.R
import app.obvoto.shared.controls.CountFilterContent

/**
 * Compose bridge for the photo, video and music counts of a browse header. The header's own icon
 * and count views stay the ones the screens write to; before each frame their text, colour and
 * visibility are copied into the drawn count.
 */
internal object SharedHeaderMediaCounts {
    /**
     * Each entry holds the row id, its icon id and its count view id; a row is skipped when any of
     * the three is missing.
     */
    private val rows = listOf(
        Triple(R.id.layoutHeaderPhotos, R.id.imgHeaderPhoto, R.id.txtHeaderPhotoCount),
        Triple(R.id.layoutHeaderVideos, R.id.imgHeaderVideo, R.id.txtHeaderVideoCount),
        Triple(R.id.layoutHeaderMusic, R.id.imgHeaderMusic, R.id.txtHeaderMusicCount),
    )

    fun install(root: View) {
        for ((rowId, iconId, countId) in rows) {
            val row = root.findViewById<ViewGroup>(rowId) ?: continue
            val icon = row.findViewById<ImageView>(iconId) ?: continue
            val count = row.findViewById<TextView>(countId) ?: continue
            // Installing twice would find the count views already detached from the row.
            if (count.parent !== row && icon.parent !== row) continue
            // The Mirror is not stored; the pre-draw and attach listeners it registers on the row
            // keep it reachable.
            Mirror(row, icon, count)
        }
    }

    private class Mirror(row: ViewGroup, private val icon: ImageView, private val count: TextView) {
        /**
         * Snapshot state read by the Compose content and written by copy. Writing an equal value
         * again triggers no recomposition under mutableStateOf's default equality policy.
         */
        private var text by mutableStateOf("")
        private var tint by mutableIntStateOf(0)
        private var countVisibility by mutableIntStateOf(View.VISIBLE)
        private var drawable by mutableStateOf(icon.drawable)

        init {
            // Copied before the views leave the row, so the first composition already shows
            // current values.
            copy()
            (icon.parent as? ViewGroup)?.removeView(icon)
            (count.parent as? ViewGroup)?.removeView(count)
            row.addView(
                ComposeView(row.context).apply {
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                    setContent {
                        val density = LocalDensity.current
                        // The font size converts the count's pixel size to sp, so 42px at density
                        // 3 and font scale 1 gives 14sp. GONE drops the text, while INVISIBLE
                        // keeps its space and draws it at alpha 0. The icon is rendered as a 48×48
                        // bitmap tinted with the count's colour.
                        CountFilterContent(
                            text = text,
                            style = TextStyle(
                                color = Color(tint),
                                fontSize = with(density) { count.textSize.toSp() },
                                fontFamily = FontFamily(count.typeface),
                            ),
                            showText = countVisibility != View.GONE,
                            textModifier = Modifier.alpha(if (countVisibility == View.VISIBLE) 1f else 0f),
                            icon = drawable?.let { current ->
                                { modifier ->
                                    Image(
                                        bitmap = current.toBitmap(48, 48).asImageBitmap(),
                                        contentDescription = null,
                                        modifier = modifier,
                                        colorFilter = ColorFilter.tint(Color(tint)),
                                    )
                                }
                            },
                        )
                    }
                },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            val preDraw = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Copies before each frame and returns true so the frame still draws.
                    copy()
                    return true
                }
            }
            // The attach listener fires only on later attachments, so a row already in a window
            // registers the pre-draw copy here.
            if (row.isAttachedToWindow) row.viewTreeObserver.addOnPreDrawListener(preDraw)
            row.addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        v.viewTreeObserver.addOnPreDrawListener(preDraw)
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        // Removed on detach so a detached row stops copying; it is added again on
                        // the next attach.
                        v.viewTreeObserver.removeOnPreDrawListener(preDraw)
                    }
                },
            )
        }

        private fun copy() {
            text = count.text.toString()
            tint = count.currentTextColor
            countVisibility = count.visibility
            // The drawable is reassigned only when the icon holds a different object.
            if (drawable !== icon.drawable) drawable = icon.drawable
        }
    }
}
