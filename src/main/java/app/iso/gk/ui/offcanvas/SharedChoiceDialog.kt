/*
 * Builds a Material alert dialog holding a single-choice radio list that Compose draws inside a
 * ScrollView. create finds the hosting activity through the wrapper chain and hands its lifecycle
 * and saved-state owners to the ComposeView. It copies text and tint styling from a throwaway
 * platform RadioButton. A tap reports the index and dismisses the dialog, while show simply builds
 * and shows in one call.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.ContextWrapper
import android.widget.RadioButton
import android.widget.ScrollView
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsRadioGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object SharedChoiceDialog {
    /**
     * Delegates to create and shows the result at once; use create instead when the dialog must be
     * held or configured before showing.
     */
    fun show(
        context: Context,
        title: String,
        labels: List<String>,
        selected: Int,
        neutralLabel: String? = null,
        onNeutral: (() -> Unit)? = null,
        onSelect: (Int) -> Unit
    ) {
        create(context, title, labels, selected, neutralLabel, onNeutral, onSelect).show()
    }

    /**
     * Throws IllegalArgumentException when no ComponentActivity is reachable by unwrapping
     * context.
     */
    fun create(
        context: Context,
        title: String,
        labels: List<String>,
        selected: Int,
        neutralLabel: String? = null,
        onNeutral: (() -> Unit)? = null,
        onSelect: (Int) -> Unit
    ): AlertDialog {
        // Walk the ContextWrapper chain to find the hosting activity.
        val activity = generateSequence(context, ::unwrapContext)
            .filterIsInstance<ComponentActivity>()
            .firstOrNull()
            ?: throw IllegalArgumentException("Shared choices require an activity lifecycle")
        // Used only to read the platform radio button's text and tint styling.
        val anchor = RadioButton(context)
        // Starts at selected and is written on tap, so the group recomposes with the new choice
        // before the dialog closes.
        val current = mutableIntStateOf(selected)
        // Declared before assignment because the onSelected lambda refers to it; it is assigned
        // after create() builds the dialog, which happens before any tap can occur.
        lateinit var dialog: AlertDialog

        val view = ComposeView(context).apply {
            id = View.generateViewId()
            // ComposeView needs lifecycle and saved-state owners in its view tree to compose, and
            // a dialog window does not supply the activity's, so they are set explicitly.
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            // Disposes the composition when the dialog's views detach, for example on dismiss.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
                val textStyle = TextStyle(
                    color = Color(anchor.currentTextColor),
                    fontSize = with(density) { anchor.textSize.toSp() },
                    fontFamily = FontFamily(anchor.typeface)
                )
                // Takes the tint for the enabled and checked state, falling back to colorPrimary
                // when the radio button has no tint list.
                val selectedColor = anchor.buttonTintList
                    ?.getColorForState(
                        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
                        primary
                    )
                    ?: primary
                // onSelected updates the local state, reports the index to the caller, then
                // dismisses; Cancel dismisses without calling onSelect.
                SettingsRadioGroup(
                    labels = labels,
                    selected = current.intValue,
                    onSelected = { index ->
                        current.intValue = index
                        onSelect(index)
                        dialog.dismiss()
                    },
                    modifier = Modifier,
                    textStyle = textStyle,
                    selectedColor = Color(selectedColor),
                    unselectedColor = Color(
                        anchor.buttonTintList?.defaultColor ?: anchor.currentTextColor
                    ),
                    verticalInset = Dp(0f),
                    confirmSelection = true
                )
            }
        }
        // Wrapping in a ScrollView lets long label lists scroll inside the dialog.
        val scrollView = ScrollView(context).apply { addView(view) }
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(scrollView)
            .setNegativeButton(android.R.string.cancel, null).also {
                // The neutral button is added only when both the label and the callback are
                // non-null.
                if (neutralLabel != null && onNeutral != null) it.setNeutralButton(neutralLabel) { _, _ -> onNeutral() }
            }.create().also { dialog = it }
        return dialog
    }

    /**
     * Returns the wrapper's base context, or null for a non-wrapper or a wrapper whose base is
     * itself, which ends the generateSequence walk.
     */
    private fun unwrapContext(context: Context): Context? =
        (context as? ContextWrapper)?.baseContext?.takeIf { it !== context }
}
