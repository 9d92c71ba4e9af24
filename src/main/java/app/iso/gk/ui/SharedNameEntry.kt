/*
 * Hosts a Compose name entry field inside a classic View hierarchy, styled to match a hidden
 * EditText built from the same context. Construction finds the hosting ComponentActivity and gives
 * its lifecycle and saved-state owners to the ComposeView before content is set. Value, error and
 * the focus request are Compose state, so the host writes value or error, or calls focusOnShow,
 * and the field recomposes.
 */
package app.iso.gk.ui

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.obvoto.shared.controls.NameEntryField
import com.google.android.material.color.MaterialColors

internal class SharedNameEntry(
    context: Context,
    initial: String,
    label: String,
    fullFileName: Boolean,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    accessibilityLabel: String? = null,
) {
    /**
     * Never shown; it supplies the theme's text color, hint color, text size and typeface to the
     * Compose field.
     */
    private val reference = EditText(context)
    /**
     * With fullFileName the selection stops before the last dot, e.g. "report.pdf" gives 6; a
     * leading dot (".env", index 0) or no dot selects the whole text.
     */
    private val end = initial.lastIndexOf('.').takeIf { fullFileName && it > 0 } ?: initial.length
    val view: ComposeView

    /**
     * The range 0..end starts selected, so typing replaces the selected span.
     */
    var value by mutableStateOf(TextFieldValue(initial, TextRange(0, end)))
    var error by mutableStateOf<String?>(null)

    private var focusAndShowKeyboard: Boolean by mutableStateOf(false)

    /**
     * The sequence ends at a non-wrapper or a wrapper whose base is itself; finding no activity
     * throws IllegalArgumentException.
     */
    init {
        // Unwrap the context chain until a ComponentActivity is found
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext?.takeIf { base -> base !== it } }
            .filterIsInstance<ComponentActivity>().firstOrNull()
            ?: throw IllegalArgumentException("Name entry requires an activity lifecycle")

        view = ComposeView(context).apply {
            id = View.generateViewId()
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            // The composition is disposed when the view leaves its window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val textColor = Color(reference.currentTextColor)
                MaterialTheme(
                    colorScheme = lightColorScheme(
                        primary = Color(MaterialColors.getColor(this, R.attr.colorPrimary)),
                        onSurface = textColor,
                        onSurfaceVariant = Color(reference.currentHintTextColor),
                    ),
                ) {
                    NameEntryField(
                        value = value,
                        onValueChange = { next ->
                            if (next.text != value.text) error = null
                            value = next
                        },
                        label = label,
                        modifier = modifier,
                        error = error,
                        outlined = false,
                        textStyle = TextStyle(
                            color = textColor,
                            fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                            fontFamily = FontFamily(reference.typeface),
                        ),
                        keyboardOptions = keyboardOptions,
                        accessibilityLabel = accessibilityLabel,
                        focusAndShowKeyboard = focusAndShowKeyboard,
                    )
                }
            }
        }
    }

    fun focusOnShow(window: Window?) {
        // Clearing this flag on a focusable window lets it interact with the soft keyboard; a null
        // window skips this and only requests focus.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        focusAndShowKeyboard = true
    }
}
