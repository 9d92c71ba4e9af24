/*
 * Shows a release-update prompt: a Compose view inside a plain dialog, with colors taken from the
 * activity's theme, and returns the dialog to the caller. The caller gets the same dialog in
 * onUpdate and can dismiss it or change updateEnabled to redraw the button. onCancel runs when the
 * prompt's cancel control is used and when the dialog is cancelled by back. preview calls show
 * with fixed highlights and an update action that only shows a toast.
 */
package app.iso.gk.release

import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.obvoto.shared.controls.ReleaseUpdatePrompt
import com.google.android.material.color.MaterialColors
import kotlin.math.min

object UpdatePrompt {
    fun show(
        activity: ComponentActivity,
        required: Boolean,
        highlights: List<String>,
        preview: Boolean = false,
        onUpdate: (UpdatePromptDialog) -> Unit,
        onCancel: () -> Unit = {},
    ): UpdatePromptDialog {
        val dialog = UpdatePromptDialog(activity)
        // A view in the activity's context, used only so MaterialColors can resolve theme
        // attributes.
        val colorProbe = TextView(activity)
        val primary = MaterialColors.getColor(colorProbe, R.attr.colorPrimary)
        val surface = MaterialColors.getColor(colorProbe, R.attr.colorSurface)
        val onSurface = MaterialColors.getColor(colorProbe, R.attr.colorOnSurface)
        val onPrimary = MaterialColors.getColor(colorProbe, R.attr.colorOnPrimary)
        val icons = listOf(R.drawable.ic_qr_code, R.drawable.ic_file_text, R.drawable.ic_share)
        val composeView = ComposeView(activity)

        // A dialog window is outside the activity's view tree, so the lifecycle and saved-state
        // owners must be set by hand before setContent.
        composeView.setViewTreeLifecycleOwner(activity)
        composeView.setViewTreeSavedStateRegistryOwner(activity)
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        composeView.setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Color(primary),
                    onPrimary = Color(onPrimary),
                    surface = Color(surface),
                    onSurface = Color(onSurface),
                )
            ) {
                // Keyed on the callback and the dialog, so the same lambda survives recomposition.
                val updateAction = remember(onUpdate, dialog) { { onUpdate(dialog) } }
                val cancelAction = remember(onCancel, dialog) {
                    {
                        onCancel()
                        // dismiss() does not fire the cancel listener, so onCancel runs once on
                        // this path.
                        dialog.dismiss()
                    }
                }

                // Reading dialog.updateEnabled here subscribes to it, so a later change recomposes
                // the prompt. Icons repeat by index modulo three: index 4 gets icons[1].
                ReleaseUpdatePrompt(
                    required = required,
                    highlights = highlights,
                    onUpdate = updateAction,
                    onCancel = cancelAction,
                    updateEnabled = dialog.updateEnabled,
                    preview = preview,
                    highlightIcon = { index ->
                        Icon(
                            painter = painterResource(icons[index % icons.size]),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                )
            }
        }

        dialog.setContentView(composeView)
        // A required prompt can't be dismissed by back unless it is a preview.
        dialog.setCancelable(!required || preview)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { onCancel() }
        dialog.show()
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.65f)
            val density = activity.resources.displayMetrics.density
            val screenMargin = (32 * density).toInt()
            // Width is the screen width less 32dp, capped at 500dp: with density 2 and 1080px,
            // min(1016, 1000) gives 1000px.
            window.setLayout(
                min(activity.resources.displayMetrics.widthPixels - screenMargin, (500 * density).toInt()),
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
        }
        return dialog
    }

    /**
     * onCancel keeps its default empty action.
     */
    fun preview(activity: ComponentActivity, required: Boolean) = show(
        activity = activity,
        required = required,
        highlights = listOf(
            "Pair devices with QR codes",
            "View documents in obvoTo",
            "Follow every Quick Share transfer",
        ),
        preview = true,
        onUpdate = { dialog ->
            dialog.dismiss()
            Toast.makeText(activity, "Preview only — no update installed", Toast.LENGTH_SHORT).show()
        },
    )
}
