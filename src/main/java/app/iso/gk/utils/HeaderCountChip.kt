/*
 * Shows a clickable header chip whose icon and count are drawn by Compose. An ImageView and a
 * TextView that are never added to the layout serve as carriers for the shared header helpers.
 * update() runs those helpers on the carriers, then copies the carrier's text and text color into
 * Compose state, which recomposes the count and the icon tint.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.controls.CountFilterContent

/** Clickable media count chip with a filter icon, drawn through Compose. */
class HeaderCountChip(
    context: Context,
    @DrawableRes iconResource: Int,
    private val label: String,
) : LinearLayout(context) {
    private val icon = ImageView(context)
    /**
     * update() reads the formatted count and its color from here, and its textSize in pixels sets
     * the Compose font size.
     */
    private val count = TextView(context).apply { textSize = 12f }
    private var formatted by mutableStateOf("")
    /**
     * VISIBLE shows the count, INVISIBLE keeps showText true but draws it at alpha 0, and GONE
     * passes showText false.
     */
    private var countDisplayVisibility by mutableIntStateOf(VISIBLE)
    /**
     * This starts at 0, a fully transparent color, until update() in init sets it.
     */
    private var tint by mutableIntStateOf(0)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        isBaselineAligned = false
        setPadding(dp(4), 0, dp(4), 0)
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        setBackgroundResource(outValue.resourceId)
        ComposeView(context).apply {
            // The composition is disposed only when the view tree's lifecycle is destroyed, not
            // when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val density = LocalDensity.current
                val textStyle =
                    TextStyle(
                        color = Color(tint),
                        fontSize = with(density) { count.textSize.toSp() },
                        fontFamily = FontFamily(count.typeface),
                    )
                CountFilterContent(
                    text = formatted,
                    style = textStyle,
                    modifier = Modifier.clearAndSetSemantics {},
                    showText = countDisplayVisibility != GONE,
                    textModifier = Modifier.alpha(if (countDisplayVisibility == VISIBLE) 1f else 0f),
                ) { modifier ->
                    Icon(
                        painter = painterResource(iconResource),
                        contentDescription = null,
                        modifier = modifier,
                        tint = Color(tint),
                    )
                }
            }
        }.also { addView(it, LayoutParams(WRAP_CONTENT, WRAP_CONTENT)) }
        layoutParams = LayoutParams(WRAP_CONTENT, MATCH_PARENT).apply { marginStart = dp(6) }
        // This sets the zero count and the inactive colors, and may set the chip GONE depending on
        // showMediaTypeFilter(0).
        update(0, false)
    }

    /**
     * The result is truncated, so at density 2.75 dp(4) gives 11.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun setCountVisibility(visibility: Int) {
        countDisplayVisibility = visibility
    }

    fun update(number: Int, active: Boolean) {
        setHeaderMediaCount(this, count, number)
        isSelected = active
        setHeaderFilterActive(icon, count, active)
        // Reading these after both helpers picks up the formatted text and the primary or
        // secondary color, and the state writes trigger recomposition.
        formatted = count.text.toString(); tint = count.currentTextColor
        // In a US English locale, label "Photos" with number 1234 gives "Photos: 1,234. Filter
        // files".
        contentDescription = "$label: $formatted. Filter files"
    }

}
