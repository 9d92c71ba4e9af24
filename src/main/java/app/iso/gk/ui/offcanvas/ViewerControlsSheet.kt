/*
 * Shows viewer adjustment controls in a dialog window that sits at the end edge, at full height
 * and at most a set width wide. It gets a Controls bundle of callbacks from a Host, either the
 * parent fragment or the activity. Without one, it shows only a message. A grouped menu column is
 * taken out of its own scroll view and placed inside a Compose layout, next to the shared control
 * content for the page named in the arguments. The companion's show adds the fragment under a
 * fixed tag.
 */
package app.iso.gk.ui.offcanvas

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.obvoto.shared.screens.ViewerAdjustmentLayout
import app.obvoto.shared.screens.ViewerAdjustmentPage
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ViewerControlsSheet : DialogFragment() {

    override fun onStart() {
        super.onStart()
        val d = dialog ?: return
        val w = d.window ?: return
        val maxW = resources.getDimensionPixelSize(R.dimen.settings_off_canvas_width)
        val screenW = resources.displayMetrics.widthPixels
        // The width never exceeds the screen: on a 1080 px screen with a larger dimension, the
        // sheet is 1080 px wide.
        w.setLayout(minOf(screenW, maxW), ViewGroup.LayoutParams.MATCH_PARENT)
        w.setGravity(Gravity.END)
        w.setDimAmount(0.45f)
        // The attributes are read, changed and assigned back, so the window takes the animation
        // style.
        val lp = w.attributes
        lp.windowAnimations = R.style.SettingsOffCanvasAnimation
        w.attributes = lp
    }

    /**
     * zoom and muted are getters called when needed, not stored values; playback and ab may be
     * null.
     */
    data class Controls(
        val video: Boolean,
        val zoom: () -> Float,
        val setZoom: (Float) -> Unit,
        val muted: () -> Boolean,
        val mute: () -> Unit,
        val playback: (() -> Unit)? = null,
        val ab: (() -> Unit)? = null,
    )

    /**
     * Looked up on the parent fragment first, then on the activity.
     */
    interface Host {
        fun viewerControls(): Controls?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val host = (parentFragment as? Host) ?: (activity as? Host)
        // A missing host and a null Controls both lead to a plain message dialog with one OK
        // button.
        val controls = host?.viewerControls()
            ?: return MaterialAlertDialogBuilder(ctx)
                .setMessage("Reopen media controls")
                .setPositiveButton(android.R.string.ok, null).create()

        val ui = GroupedMenuUi(ctx)
        val sheet = this
        ui.proCard {
            ProSheet.showOnce(sheet.parentFragmentManager)
        }
        SheetNavigationActions.addTo(ui, sheet)

        // The menu column is re-hosted inside the compose layout below.
        ui.scroll.removeView(ui.column)
        val activity = requireActivity()
        val page = ViewerAdjustmentPage.fromRoute(arguments?.getString(ARG_PAGE))
        // Unattached view used only to read the themed default text appearance.
        val probeText = TextView(ctx)
        val composeView = ComposeView(ctx).apply {
            // The composition is disposed when the view leaves its window or is released from a
            // pool.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            // These values are raw pixels, not dp.
            setPadding(24, 16, 24, 16)
            setContent {
                val density = LocalDensity.current
                // The gesture text copies color, typeface and size from the probe view, with the
                // size converted from px to sp by the current density. The padding values 8 and 12
                // are treated as px and converted to dp.
                ViewerAdjustmentLayout(
                    navigation = {
                        AndroidView(
                            factory = { ui.column },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    },
                    gestureTextStyle = TextStyle(
                        color = Color(probeText.currentTextColor),
                        fontSize = with(density) { probeText.textSize.toSp() },
                        fontFamily = FontFamily(probeText.typeface),
                    ),
                    gesturePadding = PaddingValues(
                        top = with(density) { 8.toDp() },
                        bottom = with(density) { 12.toDp() },
                    ),
                ) {
                    // this@apply hands the ComposeView itself to the shared content.
                    SharedViewerControls.Content(this@apply, page, controls, activity)
                }
            }
        }
        // The ScrollView lets tall content scroll inside the alert. The title depends on
        // controls.video.
        return MaterialAlertDialogBuilder(ctx)
            .setTitle(if (controls.video) "Video controls" else "Photo controls")
            .setView(ScrollView(ctx).apply { addView(composeView) })
            .setNegativeButton("Close", null)
            .create()
    }

    companion object {
        const val TAG = "viewer-controls"
        private const val ARG_PAGE = "page"

        fun show(manager: FragmentManager, page: String) {
            // Nothing is shown once state is saved, since committing then throws, or while a
            // fragment with this tag exists, so repeated calls open at most one.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ViewerControlsSheet().apply {
                arguments = Bundle().apply { putString(ARG_PAGE, page) }
            }.show(manager, TAG)
        }
    }
}
