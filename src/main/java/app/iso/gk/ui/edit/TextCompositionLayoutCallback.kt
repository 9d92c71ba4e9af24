/*
 * Captures the views and sizes that layoutControls takes and calls it with them in that order on
 * each invocation, returning its result unchanged.
 */
package app.iso.gk.ui.edit

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Defers [TextCompositionActivity.layoutControls] with the captured views and sizes. */
internal class TextCompositionLayoutCallback(
    private val activity: TextCompositionActivity,
    private val scrollView: ScrollView,
    private val skipControl: TextView,
    private val shareControl: TextView,
    private val surface: LinearLayout,
    private val toolbarButtons: List<TextView>,
    private val quickSize: List<Pair<String, Float>>,
    private val labelSize: Int,
    private val backgroundCorner: Int,
    private val panel: Int,
    private val dialogMargin: Int,
) : () -> Any? {

    /**
     * Each call reuses the same captured references, so changes made to the views are seen but the
     * numeric sizes stay as they were captured.
     */
    override fun invoke(): Any? {
        return activity . layoutControls ( scrollView , skipControl , shareControl , surface , toolbarButtons , quickSize , labelSize , backgroundCorner , panel , dialogMargin )
    }

}
