/*
 * Lays out a bar with its percent label beside it and two text lines below; bind copies one
 * DuplicateActivityProgress into them.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.iso.gk.ui.SharedOperationProgressBar
import app.iso.gk.utils.DuplicateActivityProgress

/** Progress of one scan or deletion on a Duplicates card: bar, percent, counts and detail. */
class DuplicateOperationProgressView(context: Context) : LinearLayout(context) {
    private val bar = SharedOperationProgressBar(context)
    private val label = TextView(context)
    private val counts = TextView(context)
    private val detail = TextView(context)

    init {
        orientation = VERTICAL
        val density = resources.displayMetrics.density
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            // Width 0 with weight 1 gives the bar all the row width that the label leaves.
            addView(bar, LayoutParams(0, (6 * density).toInt(), 1f).apply { gravity = android.view.Gravity.CENTER_VERTICAL })
            addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = (8 * density).toInt() })
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(counts)
        addView(detail)
    }

    internal fun bind(progress: DuplicateActivityProgress, status: String) {
        // An indeterminate progress passes null; otherwise a percent of 0–100 is scaled, so 45
        // becomes 0.45.
        bar.update(if (progress.indeterminate) null else progress.percent / 100f)
        label.text = progress.percentLabel
        counts.text = progress.counts
        detail.text = progress.detail
        // Screen readers get the status, percent and counts as one description.
        contentDescription = "$status · ${progress.percentLabel} · ${progress.counts}"
    }
}
