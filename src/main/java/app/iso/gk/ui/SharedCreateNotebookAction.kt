/*
 * Wraps the shared filled page action in a ComposeView so view-based screens can host a
 * create-notebook button. Colors, text size and typeface are read from a MaterialButton that is
 * built with the same context but never shown. setEnabled writes a state value read during
 * composition, so the button updates in place without rebuilding the view. The view is built on
 * first access and keeps its composition until the view tree's lifecycle is destroyed.
 */
package app.iso.gk.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.FilledPageAction
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

internal class SharedCreateNotebookAction(
    private val c: Context,
    private val label: String,
    private val onCreate: () -> Unit,
) {
    /**
     * Starts enabled; setEnabled works whether or not the view has been created yet.
     */
    private val enabled =
        mutableStateOf(true)
    private val reference = MaterialButton(c)
    val view by lazy {
        ComposeView(c).apply {
                // A fixed tag so the host can find this view with findViewWithTag.
                tag = "shared.notebook.create"
                // Composition is disposed when the view tree's lifecycle owner is destroyed, not
                // on detach, so a detach and reattach keeps it.
                setViewCompositionStrategy(
                    ViewCompositionStrategy
                        .DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent { RenderContent() }
            }
        }

    fun setEnabled(value: Boolean) {
        enabled.value = value
    }

    @Composable
    fun RenderContent() {
        val scheme =
            lightColorScheme(
                primary = colorFromAttr(R.attr.colorPrimary),
                onPrimary =
                colorFromAttr(R.attr.colorOnPrimary),
                onSurface = colorFromAttr(R.attr.colorOnSurface),
            )
        val textStyle =
            TextStyle(
                fontSize = with(LocalDensity.current) {
                    // The button's text size is in pixels; toSp converts it for Compose using the
                    // current density and font scale.
                    reference.textSize.toSp()
                },
                fontFamily =
                FontFamily(reference.typeface),
            )
        MaterialTheme(colorScheme = scheme) {
            FilledPageAction(
                label = label,
                onClick = onCreate,
                enabled = enabled.value,
                style = textStyle,
            ) {
            }
        }
    }

    /**
     * Resolves the attribute against the reference button's theme and wraps the ARGB int as a
     * Compose color.
     */
    private fun colorFromAttr(attr: Int): Color =
        Color(MaterialColors.getColor(reference, attr))
}
