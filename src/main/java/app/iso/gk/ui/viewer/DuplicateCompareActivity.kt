package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.IntentCompat
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.DuplicateGroupNavigation
import app.iso.gk.utils.DuplicateScanSession

/**
 * Side-by-side comparison of one duplicate group, a page of cards at a time, with a Keep button
 * on each card (unless read-only) and arrows to the previous and next group of the scan.
 */
class DuplicateCompareActivity : ThemedActivity() {
    private val scanId by lazy { intent.getLongExtra(EXTRA_SCAN, -1L) }
    private val readOnly by lazy { intent.getBooleanExtra(EXTRA_READ_ONLY, false) }
    private val items by lazy {
        IntentCompat.getParcelableArrayListExtra(intent, EXTRA_ITEMS, MediaItemObj::class.java).orEmpty()
    }
    private lateinit var slider: DuplicateCompareSlider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewed = intent.getIntExtra("compareGroupsViewed", 1)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val header = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        header.addView(duplicateNavigationArrow(this, true, "Previous group") { move(-1, viewed) })
        header.addView(TextView(this).apply {
            text = "Compare ${items.size} copies"
            textSize = 18f
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(duplicateNavigationArrow(this, false, "Next group") { move(1, viewed) })
        root.addView(header)
        slider = DuplicateCompareSlider(this, items) { slots -> slots.forEach { slot ->
            slot.keep.isEnabled = !readOnly
            slot.keep.text = if (kept(slot.item)) "Kept" else "Keep"
            slot.keep.setOnClickListener { keep(slot.item); slider.restorePage(slider.currentPage()) }
        } }
        root.addView(slider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        savedInstanceState?.getInt(STATE_PAGE)?.let { page -> slider.post { slider.restorePage(page) } }
    }

    private fun group() = DuplicateScanSession.request(scanId, false)?.model?.let { model ->
        model to model.state.value?.groups?.firstOrNull { group -> group.any { entry -> items.any { it.id == entry.media.id } } }
    }

    private fun kept(item: MediaItemObj): Boolean {
        val (model, group) = group() ?: return false
        return group?.firstOrNull { it.media.id == item.id }?.fingerprint?.key in model.keeps
    }

    /** Keeps this copy alone in its group; the others are what Delete removes. */
    private fun keep(item: MediaItemObj) {
        val (model, group) = group() ?: return
        group ?: return
        model.choose(group, group.firstOrNull { it.media.id == item.id } ?: return)
    }

    private fun move(direction: Int, viewed: Int) =
        DuplicateGroupNavigation.move(this, scanId, items.map { it.id }.toSet(), direction, readOnly, viewed + 1)

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        DuplicateGroupNavigation.handleWheel(ev) { move(it, intent.getIntExtra("compareGroupsViewed", 1)) } ||
            super.dispatchGenericMotionEvent(ev)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PAGE, slider.currentPage())
    }

    companion object {
        private const val EXTRA_ITEMS = "compareItems"
        private const val EXTRA_SCAN = "compareScanId"
        private const val EXTRA_READ_ONLY = "compareReadOnly"
        private const val STATE_PAGE = "comparePage"

        fun createIntent(context: Context, scanId: Long, medias: List<MediaItemObj>, readOnly: Boolean): Intent =
            Intent(context, DuplicateCompareActivity::class.java)
                .putParcelableArrayListExtra(EXTRA_ITEMS, ArrayList(medias))
                .putExtra(EXTRA_SCAN, scanId)
                .putExtra(EXTRA_READ_ONLY, readOnly)
    }
}
