/*
 * Builds a promotion card as a Compose view inside a LinearLayout, styled from app color resources
 * and from text metrics read off throwaway TextViews. add creates and attaches the ComposeView,
 * and its content is Content. Content decodes the artwork once per context, then passes colors,
 * text styles, the image and the click callback to ProPromotionCard. Tapping the card runs the
 * action given to add.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.obvoto.shared.controls.ProPromotionCard

object SharedProCard {
    fun add(parent: LinearLayout, action: () -> Unit) {
        val composeView = ComposeView(parent.context).apply {
            id = View.generateViewId()
            // Every card added this way carries the same tag, so it can be looked up with
            // findViewWithTag.
            tag = "shared.pro.card"
            // The composition is disposed when the view leaves the window, and the remembered
            // bitmap and TextViews go with it.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent { Content(context, action) }
        }
        parent.addView(
            composeView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }

    @Composable
    fun Content(context: Context, action: () -> Unit) {
        // These TextViews are never shown. Setting textSize stores sp converted to pixels under
        // the context's display metrics, and the code below reads that value back along with the
        // typeface.
        val title = remember(context) { TextView(context).apply { textSize = 19f } }
        val badge = remember(context) { TextView(context).apply { textSize = 14f } }
        val density = LocalDensity.current
        val artwork = remember(context) {
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.obvoto_pro_artwork,
                BitmapFactory.Options().apply {
                    // inScaled false skips density scaling. inSampleSize 4 keeps a quarter of each
                    // side, so a 1600 by 800 drawable decodes as 400 by 200.
                    inScaled = false
                    inSampleSize = 4
                },
            ).asImageBitmap()
        }
        ProPromotionCard(
            titleStyle = TextStyle(
                color = context.color(R.color.on_pro_brand),
                fontSize = with(density) { title.textSize.toSp() },
                fontFamily = FontFamily(title.typeface),
            ),
            actionStyle = TextStyle(
                color = context.color(R.color.on_pro_brand),
                fontSize = with(density) { badge.textSize.toSp() },
                fontFamily = FontFamily(title.typeface),
            ),
            gradient = listOf(
                context.color(R.color.pro_gradient_start),
                context.color(R.color.pro_gradient_middle),
                context.color(R.color.pro_gradient_end),
            ),
            border = context.color(R.color.pro_border),
            divider = context.color(R.color.pro_divider),
            buttonBackground = context.color(R.color.pro_button_background),
            buttonBorder = context.color(R.color.pro_button_border),
            onClick = action,
            artwork = {
                Image(
                    bitmap = artwork,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            },
        )
    }

    /**
     * ContextCompat.getColor resolves the resource against the context's theme into an ARGB int,
     * which Color wraps.
     */
    private fun Context.color(@ColorRes res: Int): Color = Color(ContextCompat.getColor(this, res))
}
