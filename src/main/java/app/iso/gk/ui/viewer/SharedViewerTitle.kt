/*
 * Hosts a Compose title inside a classic FrameLayout. A Compose state holder carries the name and
 * metadata pair: bind replaces it, and the full-size ComposeView reads it and redraws. Font size
 * and typeface come from two unattached TextViews and become Compose text styles on each
 * composition.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerTitleContent

/** Name and metadata title view backed by the shared Compose viewer title content. */
class SharedViewerTitle(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private data class Title(val name: String, val metadata: String)

    /**
     * Holds the displayed pair. The default structural equality means that binding an equal name
     * and metadata does not recompose.
     */
    private val title = mutableStateOf(Title("", ""))

    /**
     * Empty before any bind and after binding a null name.
     */
    val mediaName: String get() = title.value.name

    init {
        // Never added to the layout; it only supplies size and typeface. setTextSize takes sp, so
        // 14 is stored as pixels, e.g. 42 px at density 3, and styleOf converts it back to about
        // 14 sp.
        val nameStyle = TextView(context).apply {
            setTextSize(14f)
            setTypeface(typeface, Typeface.BOLD)
        }
        val dateStyle = TextView(context).apply {
            setTextSize(12f)
        }
        addView(
            ComposeView(context).apply {
                // Disposes the composition only when the view tree's lifecycle owner is destroyed,
                // not on detach.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                    val density = LocalDensity.current
                    // Reading the state here subscribes this content, so each bind that changes
                    // the value recomposes it.
                    val value = title.value
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        ViewerTitleContent(
                            name = value.name,
                            metadata = value.metadata,
                            titleStyle = styleOf(density, nameStyle, Color.White),
                            metadataStyle = styleOf(
                                density,
                                dateStyle,
                                Color(context.getColor(R.color.media_text_secondary))
                            )
                        )
                    }
                }
            },
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * Built fresh on each composition from the TextView's pixel size. Font padding stays on, as in
     * a TextView by default.
     */
    private fun styleOf(density: Density, view: TextView, color: Color): TextStyle = TextStyle(
        color = color,
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface),
        platformStyle = PlatformTextStyle(includeFontPadding = true)
    )

    fun bind(name: String?, metadata: String?) {
        title.value = Title(name.orEmpty(), metadata.orEmpty())
    }
}
