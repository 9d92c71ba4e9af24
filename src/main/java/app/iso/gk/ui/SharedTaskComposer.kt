/*
 * Holds the editing state of a task input box as Compose state and draws it with the shared
 * TaskComposer. Callers set text, error and enabled, assign the onValue, onAdd and onAttach
 * callbacks, and call requestFocus. RenderContent reads these values, so changing any of them
 * recomposes the box. Colors and text style come from a hidden TextView themed by the given
 * Context.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.TaskComposer
import com.google.android.material.color.MaterialColors

class SharedTaskComposer(c: Context) {
    var text by mutableStateOf("")
    var expanded by mutableStateOf(false)
    private var focus by mutableStateOf(false)
    /**
     * requestFocus raises this counter each time, so a repeat request is a new value even while
     * focus is already true.
     */
    private var focusRequest by mutableIntStateOf(0)
    var error by mutableStateOf<String?>(null)
    var enabled by mutableStateOf(true)
    /**
     * The remembered lambdas read these properties when they run, so callbacks assigned after the
     * first composition still take effect.
     */
    var onValue: (String) -> Unit = {}
    var onAdd: () -> Unit = {}
    var onAttach: () -> Unit = {}
    /**
     * Never shown; it supplies the 18 sp text size, default text color and typeface for the input
     * style and theme.
     */
    private val ref = TextView(c).apply { textSize = 18f }
    private val color = Color(ref.currentTextColor)
    private val primary = Color(MaterialColors.getColor(ref, R.attr.colorPrimary))
    /**
     * Expands the box before asking for focus and bumps the counter, so each call counts as a new
     * focus request.
     */
    fun requestFocus() {
        expanded = true; focus = true; focusRequest += 1
    }

    @Composable
    fun RenderContent() {
        // A light scheme with the themed primary color, and both on-surface colors set to the
        // reference text color.
        MaterialTheme(lightColorScheme(primary, onSurface = color, onSurfaceVariant = color)) {
            // Turns the pixel text size back into sp, so 18f in the reference view stays 18.sp at
            // any density.
            val dense = LocalDensity.current; fun ts(v: TextView) = TextStyle(
                color = Color(v.currentTextColor),
                fontSize = dense.run { v.textSize.toSp() },
                fontFamily = FontFamily(v.typeface)
            )
            // Passes the current state values and stable lambdas that forward to the assignable
            // callbacks.
            TaskComposer(
                text,
                remember(this) {
                    {
                        // Each edit stores the text and clears any error before notifying onValue,
                        // so a shown error disappears on the first keystroke.
                        t: String -> text = t; error = null; onValue(
                        t
                    )
                    }
                },
                expanded,
                remember(this) { { onAdd() } },
                remember(this) { { onAttach() } },
                enabled = enabled,
                error = error,
                focus = focus,
                focusRequest = focusRequest,
                textStyle = ts(ref),
                addIcon = ComposableSingletonsSharedTaskComposerKt.plusIcon,
                attachIcon = {
                    Icon(
                        painterResource(R.drawable.ic_attach),
                        null,
                        Modifier.size(24.dp),
                        primary
                    )
                })
        }
    }
}
