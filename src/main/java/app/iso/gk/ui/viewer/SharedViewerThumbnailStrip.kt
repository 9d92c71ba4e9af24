/*
 * Shows media thumbnails as a Compose lazy grid inside a classic FrameLayout, with each cell an
 * inflated Android card view. Callers push the list, favorite ids and the selected index through
 * the public setters; these write Compose state, so the grid recomposes and each visible card's
 * update block rebinds it. The grid exists only while the view is visible and attached; otherwise
 * the content is empty and the cards are released. Scrolling goes through one shared grid state,
 * and any new scroll request cancels a running smooth scroll. Call submitList before
 * setSelectedPosition, because the selection is checked against the current list.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.databinding.CardMediaThumbnailStripBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.setThumbnail
import app.obvoto.shared.screens.ViewerThumbnailGrid
import com.bumptech.glide.Glide
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Suppress("DEPRECATION", "unused")
class SharedViewerThumbnailStrip(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * Equality of this data class is what lets a card skip reloading: the same uri, signature and
     * frame time means the same image.
     */
    private data class ThumbnailImage(
        val uri: Uri,
        val signature: Long,
        val frameTimeUs: Long?,
    )

    /**
     * Held as a field outside the composition, so the scroll position survives when the grid is
     * dropped and rebuilt as visibility changes.
     */
    private val gridState = LazyGridState()
    /**
     * While false, setContent emits nothing, so the grid and every card view are disposed.
     */
    private var renderThumbnails by mutableStateOf(false)
    private var mediaItems by mutableStateOf<List<MediaItemObj>>(emptyList())
    private var favoriteIds by mutableStateOf<Set<Long>>(emptySet())
    /**
     * -1 means no selection; no cell index equals it, so no card is marked selected.
     */
    private var selectedIndex by mutableIntStateOf(-1)
    /**
     * Only smooth scrolls create this job. It is cancelled before any later scroll so that the
     * animation does not fight the new request.
     */
    private var scrollJob: Job? = null

    var columns by mutableIntStateOf(1)
    var onThumbnailClick: (Int) -> Unit = {}

    init {
        addView(
            ComposeView(context).apply {
                // The composition survives detach and reattach and is disposed only when the view
                // tree's lifecycle is destroyed.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    if (renderThumbnails) {
                        // Provides no overscroll factory, so the grid draws no overscroll effect.
                        CompositionLocalProvider(LocalOverscrollFactory provides null) {
                            // Captures one list so that itemCount and items[index] in update
                            // always read the same list, even if mediaItems is replaced mid-pass.
                            val items = mediaItems
                            // Cards are reused across cells, and onReset/onRelease clear their
                            // image. A reused card then never shows a stale picture, and its next
                            // bind reloads because the cached key is reset.
                            ViewerThumbnailGrid(
                                itemCount = items.size,
                                columns = columns,
                                state = gridState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                                horizontalSpacing = 12.dp,
                                verticalSpacing = 8.dp,
                            ) { index ->
                                AndroidView(
                                    factory = ::ThumbnailCard,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(144.dp),
                                    onReset = ThumbnailCard::clearImage,
                                    onRelease = ThumbnailCard::clearImage,
                                    update = { card ->
                                        val item = items[index]
                                        card.bind(
                                            item = item,
                                            selected = index == selectedIndex,
                                            favorite = favoriteIds.contains(item.id),
                                        )
                                        card.setOnClickListener { onThumbnailClick(index) }
                                    },
                                )
                            }
                        }
                    }
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * The aggregated visibility includes ancestors, so hiding any parent also drops the grid.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        renderThumbnails = isVisible
    }

    override fun onDetachedFromWindow() {
        renderThumbnails = false
        super.onDetachedFromWindow()
    }

    val itemCount: Int
        get() = mediaItems.size

    /**
     * For example, with selectedIndex 7 and a new list of 5, the selection becomes 4. With an
     * empty list, lastIndex is -1, so the selection becomes none.
     */
    fun submitList(items: List<MediaItemObj>) {
        mediaItems = items.toList()
        selectedIndex = selectedIndex.coerceAtMost(items.lastIndex)
    }

    fun setFavorites(ids: Set<Long>) {
        favoriteIds = ids.toSet()
    }

    fun setSelectedPosition(position: Int) {
        // Out-of-range positions are ignored, so this cannot clear the selection.
        if (position !in mediaItems.indices) return
        selectedIndex = position
    }

    fun scrollToPosition(position: Int, smooth: Boolean = false) {
        if (position !in mediaItems.indices) return
        // Cancels even when the target turns out to be already visible, so a pending animation
        // always stops.
        scrollJob?.cancel()
        val layoutInfo = gridState.layoutInfo
        val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == position }
        if (item != null) {
            val visibleTop = layoutInfo.viewportStartOffset
            val visibleBottom = layoutInfo.viewportEndOffset
            // Already fully inside the viewport: nothing to scroll.
            if (item.offset.y >= visibleTop && item.offset.y + item.size.height <= visibleBottom) {
                return
            }
        }
        val lifecycleOwner = findViewTreeLifecycleOwner()
        // The animation needs a lifecycle scope and a layout that already reflects the current
        // list. For example, after submitList grows the list from 10 to 20 items, totalItemsCount
        // is still 10, so the instant request is used instead.
        if (
            smooth &&
            lifecycleOwner != null &&
            layoutInfo.totalItemsCount == itemCount
        ) {
            scrollJob = lifecycleOwner.lifecycleScope.launch {
                gridState.animateScrollToItem(position)
            }
        } else {
            // The request is applied on the grid's next layout pass.
            gridState.requestScrollToItem(position)
        }
    }

    fun scrollByWheel(pixels: Int) {
        scrollJob?.cancel()
        // Scrolls by the raw pixel delta immediately, bypassing animation.
        gridState.dispatchRawDelta(pixels.toFloat())
    }

    private class ThumbnailCard(context: Context) : FrameLayout(context) {
        private val binding = CardMediaThumbnailStripBinding.inflate(
            LayoutInflater.from(context),
            this,
            true,
        )
        private var image: ThumbnailImage? = null

        fun bind(
            item: MediaItemObj,
            selected: Boolean,
            favorite: Boolean,
        ) {
            val video = item.isVideo
            // The signature changes whenever dateModified or size changes. For videos, the frame
            // time is a non-negative duration times 500; for example, 8000 gives 4,000,000, and a
            // negative duration gives 0. A missing uri yields null and clears the card.
            val antecedentGalleryTile = item.uri?.let { uri ->
                ThumbnailImage(
                    uri = uri,
                    signature = item.dateModified xor item.size,
                    frameTimeUs = if (video) item.duration.coerceAtLeast(0) * 500L else null,
                )
            }
            // Rebinds that only change selection or favorite state keep the loaded image instead
            // of requesting it again.
            if (image != antecedentGalleryTile) {
                if (antecedentGalleryTile == null) {
                    clearImage()
                } else {
                    binding.thumbnail.setThumbnail(
                        antecedentGalleryTile.uri,
                        false,
                        signature = antecedentGalleryTile.signature,
                        frameTimeUs = antecedentGalleryTile.frameTimeUs,
                    )
                }
                image = antecedentGalleryTile
            }
            // Setting isSelected also updates state-dependent drawables in the card.
            isSelected = selected
            binding.selectionOverlay.visibility = if (selected) VISIBLE else GONE
            binding.play.visibility = if (video) VISIBLE else GONE
            binding.favorite.visibility = if (favorite) VISIBLE else GONE
        }

        fun clearImage() {
            // Cancels any Glide load targeting this view before emptying it, so a late result
            // cannot reappear.
            Glide.with(context.applicationContext).clear(binding.thumbnail)
            binding.thumbnail.setImageDrawable(null)
            image = null
        }
    }
}
