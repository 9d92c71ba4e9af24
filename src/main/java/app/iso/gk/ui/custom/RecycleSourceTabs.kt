/*
 * Builds a row of recycle-source tabs inside the app bar and rebuilds it whenever the list of
 * sources or the selection changes. The constructor decides once where the holder goes. When
 * CompactPhoneHeader applies, it goes into the compact header panel. Otherwise it becomes a 48dp
 * strip at the top-start of the collapsing toolbar, and its row is passed to
 * ExpandedHeaderActions.followScroll. Each render that isn't skipped replaces the row's contents
 * with a fresh ComposeView hosting the shared selector, and taps come back through select.
 */
package app.iso.gk.ui.custom

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.iso.gk.utils.CompactPhoneHeader
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.RecycleSources
import app.obvoto.shared.screens.RecycleSourceChoice
import app.obvoto.shared.screens.RecycleSourceTabs
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Recycle source selector placed in the app bar. It hands the available choices to the shared
 * Compose selector and reports the picked source through [select].
 */
class RecycleSourceTabs(
    owner: LifecycleOwner,
    bar: AppBarLayout,
    private val select: (String) -> Unit,
) {
    private val context = bar.context
    /**
     * Inner row that holds the ComposeView; it is cleared and refilled on every render that isn't
     * skipped.
     */
    private val row = LinearLayout(context).apply { tag = "recycleSourceTabs" }
    private val holder = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Starts hidden, so nothing shows until render receives a non-empty list.
        visibility = View.GONE
    }
    /**
     * Last (available, selected) pair drawn. List equality compares contents, so a new but equal
     * list counts as a repeat and render returns early.
     */
    private var rendered: Pair<List<String>, String?>? = null

    init {
        val collapsing = bar.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        if (CompactPhoneHeader.applies(collapsing)) {
            val panel = bar.findViewWithTag<LinearLayout>("compactHeaderPanel")
            // Inserted at index 0 so the tabs sit above the panel's other children; if no view
            // carries the panel tag, the holder is not attached anywhere.
            panel?.addView(holder, 0, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        } else {
            collapsing.addView(
                holder,
                CollapsingToolbarLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dp(48),
                ).apply { gravity = Gravity.TOP or Gravity.START },
            )
            ExpandedHeaderActions.followScroll(owner, bar, row)
        }
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun render(available: List<String>, selected: String?) {
        val key = available to selected
        if (rendered == key) return
        rendered = key
        // An empty list hides the holder and leaves the row empty after the removal below.
        holder.visibility = if (available.isEmpty()) View.GONE else View.VISIBLE
        row.removeAllViews()
        if (available.isEmpty()) return
        // Every entry must be a key of RecycleSources.labels, because getValue throws for a
        // missing key.
        val choices = available.map { RecycleSourceChoice(it, RecycleSources.labels.getValue(it)) }
        // Never added to the layout; it only supplies the themed primary color and the button
        // typeface for the Compose text style.
        val templateButton = MaterialButton(context)
        val color = Color(MaterialColors.getColor(templateButton, R.attr.colorPrimary))
        // Half the screen width minus 32dp, but at least 120dp. For example, 1080px at density
        // 2.75 gives 540 - 88 = 452px, which is above the 330px floor; the Dp below turns it into
        // about 164dp.
        val maxWidth = (context.resources.displayMetrics.widthPixels / 2 - dp(32)).coerceAtLeast(dp(120))
        row.addView(
            ComposeView(context).apply {
                tag = "shared.recycle.source.selector"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    // Keyed on this object so the same lambda survives recomposition; a null
                    // choice is dropped instead of reaching select.
                    val onSelect = remember(this@RecycleSourceTabs) {
                        { choice: String? -> if (choice != null) select(choice) }
                    }
                    // When the list holds only "sync", the single-tab width is 120dp; any other
                    // single source gets 240dp.
                    RecycleSourceTabs(
                        choices = choices,
                        selected = selected,
                        onSelect = onSelect,
                        maxTabWidth = androidx.compose.ui.unit.Dp(
                            maxWidth / context.resources.displayMetrics.density,
                        ),
                        singleTabWidth = androidx.compose.ui.unit.Dp(
                            if (available.singleOrNull() == "sync") 120f else 240f,
                        ),
                        textStyle = TextStyle(fontFamily = FontFamily(templateButton.typeface)),
                        accent = color,
                    )
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
}
