/*
 * Replaces every child of the no-data layout's root with a ComposeView that draws the shared
 * BrowserEmptyState. The text color, size and typeface come from the original text view, the tint
 * from the original icon and the background from the root. Those views are detached but still
 * referenced. Editing the old text view's text, or assigning message or onRetry, updates Compose
 * state and redraws the content.
 */
package app.iso.gk.ui.custom

import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.databinding.LayoutNoDataBinding
import app.obvoto.shared.controls.BrowserEmptyState

/** Compose bridge for shared browser empty states in view-based layouts. */
internal class SharedBrowserEmptyState(
    binding: LayoutNoDataBinding,
    @param:DrawableRes private val iconResource: Int,
    initialMessage: String,
) {
    /**
     * Snapshot state read inside setContent, so every write, including those from the text
     * watcher, triggers recomposition.
     */
    var message by mutableStateOf(initialMessage)
    /**
     * Assigning a callback after construction recomposes BrowserEmptyState with the new handler.
     */
    var onRetry: (() -> Unit)? by mutableStateOf(null)

    init {
        val textView = binding.txtNoData
        textView.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Mirrors every text change into message; null text becomes an empty string.
                    message = s?.toString().orEmpty()
                }

                override fun afterTextChanged(s: Editable?) {}
            },
        )

        // Falls back to the text color when the icon has no tint list.
        val iconTint =
            binding.icon.imageTintList?.defaultColor ?: textView.currentTextColor
        // A root background that is not a ColorDrawable gives 0, which Color reads as fully
        // transparent.
        val backgroundColor = (binding.root.background as? ColorDrawable)?.color ?: 0
        // The colors are captured above first, then the ComposeView becomes the only child.
        binding.root.removeAllViews()
        binding.root.addView(
            ComposeView(binding.root.context).apply {
                // Keeps the composition alive across detach and disposes it only when the view
                // tree's lifecycle is destroyed.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    // Converts the text view's pixel size to sp, e.g. 42px at density 2.625 and
                    // font scale 1 gives 16sp.
                    val density = LocalDensity.current
                    BrowserEmptyState(
                        message = message,
                        style =
                            TextStyle(
                                color = Color(textView.currentTextColor),
                                fontSize = with(density) { textView.textSize.toSp() },
                                fontFamily = FontFamily(textView.typeface),
                            ),
                        background = Color(backgroundColor),
                        onRetry = onRetry,
                        icon = { modifier ->
                            Icon(
                                painter = painterResource(iconResource),
                                contentDescription = null,
                                modifier = modifier,
                                tint = Color(iconTint),
                            )
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }
}
