/*
 * Replaces the photo card's song-details views with one ComposeView that stacks caption chips: the
 * title always, and the duration only when it is non-null, each on the translucent toolbar color.
 * Both properties are Compose state, so setting them redraws the captions.
 */
package app.iso.gk.viewholder

import android.view.View
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import app.iso.gk.R
import app.iso.gk.databinding.CardPhotoBinding
import app.obvoto.shared.controls.MediaCaption

class SharedPhotoCaption(binding: CardPhotoBinding) {

    /**
     * Read inside setContent, so each assignment recomposes the caption.
     */
    var title by mutableStateOf("")
    var duration by mutableStateOf<String?>(null)

    init {
        val nameView = binding.songName
        val durationView = binding.songDuration
        val container = binding.songDetails
        // nameView and durationView were captured first, so captionStyle can still read them after
        // they leave the layout.
        container.removeAllViews()

        container.addView(ComposeView(binding.root.context).apply {
            id = View.generateViewId()
            // The composition is torn down on window detach or on release from the RecyclerView
            // pool.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    MediaCaption(
                        text = title,
                        style = captionStyle(nameView),
                        background = colorResource(R.color.toolbarTranslucent)
                    )
                    // Null drops the second caption entirely; a value such as "3:41" adds it
                    // beneath the title.
                    duration?.let { d ->
                        MediaCaption(
                            text = d,
                            style = captionStyle(durationView),
                            background = colorResource(R.color.toolbarTranslucent)
                        )
                    }
                }
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }
}
