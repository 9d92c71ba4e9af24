/*
 * Replaces a video card's duration TextView with a ComposeView that draws a MediaCaption on a
 * translucent toolbar color, in the text's old position and with its layout params. Setting
 * `duration` recomposes the caption with the new text.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.databinding.CardVideoBinding
import app.obvoto.shared.controls.MediaCaption

internal class SharedVideoCaption(binding: CardVideoBinding) {
    /**
     * The removed TextView is kept only as the source of the caption's text style.
     */
    private val style: TextView

    val view = ComposeView(binding.root.context)

    var duration by mutableStateOf("")
    
    init {
        style = binding.txtDuration
        
        // Swap the duration text for the compose host at the same position in its parent.
        val parent = style.parent as ViewGroup
        val layoutParams = style.layoutParams
        val index = parent.indexOfChild(style)
        parent.removeView(style)

        // The host gets a fresh id instead of the TextView's, and the TextView's visibility isn't
        // copied.
        view.id = View.generateViewId()
        view.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        view.setContent {
            MediaCaption(
                text = duration,
                style = captionStyle(style),
                background = colorResource(R.color.toolbarTranslucent),
                horizontalPadding = 6.dp
            )
        }
        parent.addView(view, index, layoutParams)
    }
}
