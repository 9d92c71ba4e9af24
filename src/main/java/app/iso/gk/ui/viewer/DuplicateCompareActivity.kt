/*
 * Shows one duplicate group as pages of cards, with Keep buttons and arrows that step to the
 * neighbouring group of the same scan. The items, scan id and read-only flag all come from the
 * launching intent. Each time the slider binds a page, its callback sets the Keep buttons and then
 * calls play, which makes the hosted video fragments match that page's video slots. Kept state is
 * never stored here: it is read from the scan session's model, using the group that contains any
 * of the shown ids. The current page is saved with the instance state and restored after layout.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.DuplicateGroupNavigation
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DuplicateScanSession
import app.obvoto.shared.screens.DuplicateComparisonSeek

/**
 * Side-by-side comparison of one duplicate group, a page of cards at a time, with a Keep button
 * on each card (unless read-only) and arrows to the previous and next group of the scan.
 */
class DuplicateCompareActivity : ThemedActivity() {
    /**
     * Defaults to -1L when the extra is absent; it is passed on unchanged to the scan session and
     * to group navigation.
     */
    private val scanId by lazy { intent.getLongExtra(EXTRA_SCAN, -1L) }
    private val readOnly by lazy { intent.getBooleanExtra(EXTRA_READ_ONLY, false) }
    /**
     * An absent extra gives an empty list, so the header reads "Compare 0 copies" and no seek bar
     * is added.
     */
    private val items by lazy {
        IntentCompat.getParcelableArrayListExtra(intent, EXTRA_ITEMS, MediaItemObj::class.java).orEmpty()
    }
    private lateinit var slider: DuplicateCompareSlider
    /**
     * Compose state, so the seek composable recomposes whenever seekFromControl stores a new
     * fraction.
     */
    private var seek by mutableFloatStateOf(0f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The video cards' containers get new ids on every bind, so players restored from a saved state have none.
        supportFragmentManager.fragments.filterIsInstance<DuplicateCompareVideo>().forEach { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        // Defaults to 1 when absent; move passes viewed + 1 on, so each step to another group
        // counts one more viewed group.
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
        // One seek bar moves every video of the group to the same time.
        if (items.any { it.isVideo }) root.addView(ComposeView(this).apply {
            // The last lambda starts every current player, so all videos resume together after a
            // seek.
            setContent { DuplicateComparisonSeek(seek, "Seek all videos", { seekFromControl(it) }, { players().forEach(Player::play) }) }
        })
        // Called with the slots of each page as it is bound, so button state and players are
        // refreshed on every page change.
        slider = DuplicateCompareSlider(this, items) { slots -> slots.forEach { slot ->
            slot.keep.isEnabled = !readOnly
            slot.keep.text = if (kept(slot.item)) "Kept" else "Keep"
            // Rebinding the same page after a keep rereads kept() for every card, so the labels
            // switch between "Kept" and "Keep".
            slot.keep.setOnClickListener { keep(slot.item); slider.restorePage(slider.currentPage()) }
        }; play(slots) }
        // Zero height with weight 1 gives the slider all the height left under the header and seek
        // bar.
        root.addView(slider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The saved page is applied through post instead of directly inside onCreate.
        savedInstanceState?.getInt(STATE_PAGE)?.let { page -> slider.post { slider.restorePage(page) } }
    }

    /** Plays the page's videos in their cards' video slots; cards that left the page stop theirs. */
    private fun play(slots: List<DuplicateCompareSlider.Slot>) = supportFragmentManager.beginTransaction().apply {
        // A fragment added with add(container, …) takes the container id as its own id; any
        // fragment whose id matches none of the page's containers belongs to a card that left the
        // page.
        supportFragmentManager.fragments.filterIsInstance<DuplicateCompareVideo>().filter { old -> slots.none { it.container == old.id } }.forEach(::remove)
        // Only video slots with no fragment yet get one, so rebinding the same page does not
        // create a second player.
        slots.filter { it.item.isVideo && supportFragmentManager.findFragmentById(it.container) == null }
            .forEach { add(it.container, DuplicateCompareVideo().apply { arguments = bundleOf("item" to it.item) }) }
    }.commitNow()

    /**
     * A fragment's player stays null until its view is created, and mapNotNull skips those
     * fragments.
     */
    internal fun players() = supportFragmentManager.fragments.mapNotNull { (it as? DuplicateCompareVideo)?.player }

    /** Seeks every video to [fraction] of the longest one's duration. */
    internal fun seekFromControl(fraction: Float) {
        seek = fraction
        // Unknown durations are negative and count as 0, and no players gives 0. For example, with
        // 10 000 ms and 4 000 ms videos and a fraction of 0.5, both seek to 5 000 ms.
        val target = (players().maxOfOrNull { it.duration.coerceAtLeast(0L) } ?: 0L) * fraction
        players().forEach { it.seekTo(target.toLong()) }
    }

    /**
     * Null when the session has no model; otherwise a pair whose group is null when there is no
     * state or when no group shares a media id with the shown items.
     */
    private fun group() = DuplicateScanSession.request(scanId, false)?.model?.let { model ->
        model to model.state.value?.groups?.firstOrNull { group -> group.any { entry -> items.any { it.id == entry.media.id } } }
    }

    private fun kept(item: MediaItemObj): Boolean {
        val (model, group) = group() ?: return false
        // False without a model. Otherwise the answer is whether the matching entry's fingerprint
        // key is among the model's keeps.
        return group?.firstOrNull { it.media.id == item.id }?.fingerprint?.key in model.keeps
    }

    /** Keeps this copy alone in its group; the others are what Delete removes. */
    private fun keep(item: MediaItemObj) {
        // Does nothing without a model, without a matching group, or when the item is not in that
        // group.
        val (model, group) = group() ?: return
        group ?: return
        model.choose(group, group.firstOrNull { it.media.id == item.id } ?: return)
    }

    private fun move(direction: Int, viewed: Int) =
        DuplicateGroupNavigation.move(this, scanId, items.map { it.id }.toSet(), direction, readOnly, viewed + 1)

    /**
     * A wheel event the navigator handles is consumed here; any other event goes through default
     * dispatch.
     */
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        DuplicateGroupNavigation.handleWheel(ev) { move(it, intent.getIntExtra("compareGroupsViewed", 1)) } ||
            super.dispatchGenericMotionEvent(ev)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to reopen the same page.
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

/** A video card's player, in the card's video slot of [DuplicateCompareSlider]. */
class DuplicateCompareVideo : Fragment() {
    var player: ExoPlayer? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val item = BundleCompat.getParcelable(requireArguments(), "item", MediaItemObj::class.java)
        val exo = DecoderResources.createPlayer(requireContext()).apply {
            repeatMode = Player.REPEAT_MODE_ONE
            item?.uri?.let { setMediaItem(MediaItem.fromUri(it)) }
            playWhenReady = true
            prepare()
        }
        player = exo
        return PlayerView(requireContext()).apply { useController = false; player = exo }
    }

    override fun onDestroyView() {
        player?.release()
        player = null
        super.onDestroyView()
    }
}
