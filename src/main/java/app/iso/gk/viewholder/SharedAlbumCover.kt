package app.iso.gk.viewholder

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.CardAlbumBinding
import app.obvoto.shared.controls.AlbumTileContent

/**
 * Moves the album card's thumbnail grid cells, caption panel and expand button out of their
 * original layout and hosts them inside a [ComposeView] through the shared [AlbumTileContent].
 *
 * While [passThroughTouches] is set, the host only dispatches a gesture that starts on the visible
 * expand button; every other touch is left unconsumed.
 */
class SharedAlbumCover(
    b: CardAlbumBinding,
    private val passThroughTouches: Boolean = true,
    private val sharedCaption: @Composable () -> Unit,
) {
    /**
     * Only count reads and writes this holder; the four grid cell roots are placed inside it
     * below.
     */
    private val thumbnails = ThumbnailSlots(b.root.context)
    private val compositionView = ComposeView(b.root.context)

    private val caption = b.albumInfoPanel
    private val expand = b.btnExpandMedia
    private val slots = listOf(b.layout1.root, b.layout2.root, b.layout3.root, b.layout4.root)

    /**
     * showExpand is Compose state, so changing it recomposes the content and adds or drops the
     * expand slot; the touch filter also reads it on each ACTION_DOWN.
     */
    var showExpand by mutableStateOf(false)

    /**
     * count has no storage of its own and forwards both reads and writes to thumbnails.
     */
    var count: Int
        get() = thumbnails.count
        set(value) {
            thumbnails.count = value
        }

    init {
        val slotGroup = b.albumPreviewGrid
        // The parent is captured before the grid is removed, because the deck is later added to
        // this same group in the grid's place.
        val hostParent = slotGroup.parent as ViewGroup
        // Clearing the grid detaches the four cell roots first; a view that still has a parent
        // cannot be added to thumbnails, because addView throws.
        slotGroup.removeAllViews()
        hostParent.removeView(slotGroup)
        (caption.parent as ViewGroup).removeView(caption)
        (expand.parent as ViewGroup).removeView(expand)

        // The grid's cells become the slots of ThumbnailSlots
        for (slotView in slots) thumbnails.addView(slotView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Host of the ComposeView; filters touches while passThroughTouches is set
        val deck = object : FrameLayout(b.root.context) {
            // Keeps the ACTION_DOWN decision for the whole gesture, so MOVE and UP events follow
            // the down event even after they leave the button.
            private var routeExpand = false

            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // With passThroughTouches false the deck dispatches exactly like a plain
                // FrameLayout.
                if (!passThroughTouches) return super.dispatchTouchEvent(event)
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    val hitRect = Rect()
                    // Both the global visible rect and rawX/rawY are screen coordinates, so they
                    // compare directly; e.g. a down at raw (500, 120) is routed only if that rect
                    // contains the point and showExpand is set.
                    routeExpand = showExpand
                        && expand.getGlobalVisibleRect(hitRect)
                        && hitRect.contains(event.rawX.toInt(), event.rawY.toInt())
                }
                // Returning false for an unrouted down tells the parent the deck did not take the
                // gesture, so the deck is not sent its later events.
                val handled = if (routeExpand) super.dispatchTouchEvent(event) else false
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    // Resetting at UP or CANCEL makes the next gesture decide afresh from its own
                    // down event.
                    routeExpand = false
                }
                return handled
            }
        }
        // The caption and expand views are not re-added to the view tree here; they come back only
        // through the composition.
        hostParent.addView(deck, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        compositionView.id = View.generateViewId()
        // The composition is disposed when the view detaches from its window or is released from a
        // pooling container.
        compositionView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
        )
        compositionView.setContent {
            AlbumTileContent(
                modifier = Modifier.fillMaxSize(),
                thumbnails = {
                    val thumbs = remember(this@SharedAlbumCover) {
                        { _: Context ->
                            (thumbnails.parent as? ViewGroup)?.removeView(thumbnails)
                            // AndroidView adds the returned view to its own holder, so any earlier
                            // parent is dropped first; remember keyed on this cover keeps one
                            // factory across recompositions.
                            thumbnails
                        }
                    }
                    AndroidView(factory = thumbs, modifier = Modifier.fillMaxSize())
                },
                caption = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { testTagsAsResourceId = true }
                            .testTag("album.caption"),
                        contentAlignment = Alignment.TopStart,
                    ) { sharedCaption() }
                },
                expandControl = if (showExpand) {
                    {
                        // Each time showExpand turns true this slot is rebuilt and the factory
                        // runs again, so the button is pulled from any previous holder.
                        val exp = remember(this@SharedAlbumCover) {
                            { _: Context ->
                                (expand.parent as? ViewGroup)?.removeView(expand)
                                expand
                            }
                        }
                        AndroidView(factory = exp, modifier = Modifier.size(36.dp))
                    }
                } else {
                    // With showExpand false no expand lambda is passed, so no AndroidView holding
                    // the button is created.
                    null
                },
            )
        }
        // The ComposeView is attached last, after its content is set.
        deck.addView(compositionView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

}
