/*
 * Shows a sync transfer's progress as a Compose SyncTransferProgress hosted inside a classic
 * FrameLayout, so view-based screens can place it. The constructor builds everything once and
 * hides the view. bind then shows or hides it and pushes new state into a Compose state holder,
 * which redraws the content. Text styles and colors come from throwaway TextViews and the theme's
 * primary color. In compact mode a SyncDirectionView is shown in front of the progress.
 */
package app.iso.gk.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.iso.gk.ui.custom.SyncDirectionView
import app.obvoto.shared.screens.SyncTransferProgress
import app.obvoto.shared.screens.SyncTransferProgressState
import com.google.android.material.color.MaterialColors

class SharedSyncProgressView(context: Context, name: String, compact: Boolean) : FrameLayout(context) {
    /**
     * The composition reads progress.value, so each new state assigned in bind recomposes the
     * content.
     */
    private val progress = mutableStateOf(SyncTransferProgressState(false))
    /**
     * Created only in compact mode; when null, no leading slot is passed and no direction tint is
     * applied.
     */
    val direction = if (compact) SyncDirectionView(context) else null
    init {
        // Stays hidden until bind is called with visible set to true.
        visibility = View.GONE
        tag = "sync.shared.progress"
        // These TextViews are never added to the layout; they only supply the theme's default
        // color and typeface plus a size of 12 or 14 sp.
        val title = TextView(context).apply { textSize = 12f }
        val value = TextView(context).apply { textSize = 14f }
        val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
        direction?.setTextColor(primary)
        addView(ComposeView(context).apply {
            // Releases the composition when the view leaves its window or a recycling pool, so a
            // detached instance holds no Compose resources.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val dens = LocalDensity.current;
                // TextView.textSize is in pixels and toSp converts it back, so at density 3 with
                // font scale 1 the 14f setting gives 42 px and then 14.sp.
                fun ts(v: TextView) = TextStyle(
                    color = Color(v.currentTextColor),
                    fontSize = dens.run { v.textSize.toSp() },
                    fontFamily = FontFamily(v.typeface)
                )
                // The track uses the primary color at alpha 51 of 255, about 20 percent opacity;
                // the leading slot wraps the existing direction view, and remember keeps the same
                // factory across recompositions.
                SyncTransferProgress(
                    state = progress.value,
                    titleStyle = ts(title),
                    activeColor = Color(primary),
                    trackColor = Color(MaterialColors.compositeARGBWithAlpha(primary, 51)),
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                    name = name,
                    textStyle = ts(value),
                    leading = direction?.let { view ->
                        {
                            // Hosts the already created direction view instead of building a new one
                            AndroidView(
                                remember(view) { { _: Context -> view } }, Modifier
                                    .padding(end = 6.dp)
                                    .size(28.dp, 24.dp)
                            )
                        }
                    })
            }
        }, LayoutParams(-1, -2))
    }

    /**
     * A hidden bind leaves the stored state unchanged, so the last visible state is reused until
     * the next visible bind.
     */
    fun bind(visible: Boolean, state: SyncTransferProgressState) {
        visibility = if (visible) VISIBLE else GONE; if (visible) progress.value = state
    }
}
