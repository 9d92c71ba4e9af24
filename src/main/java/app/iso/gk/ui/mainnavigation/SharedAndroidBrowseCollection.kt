/*
 * Hosts an adapter's rows in a Compose lazy grid, wrapping each row in an Android FrameLayout that
 * is built, bound and recycled through the adapter's view-holder methods. When looping is allowed,
 * the displayed indices can cover several passes over the source rows. Caller positions are
 * therefore mapped into the pass in view, and displayed indices are mapped back to source rows
 * through ForwardCollectionPositions. Wheel deltas are batched per animation frame and pushed
 * through a nested-scroll dispatcher, Home, End and page keys jump by the visible item count, and
 * a pinch over a row reports that row's folder. Content must be composed to drive the grid, and
 * close cancels queued wheel work and the preferences listener.
 */
package app.iso.gk.ui.mainnavigation

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.WorkCoordinator
import app.obvoto.shared.controls.BrowseScrollRange
import app.obvoto.shared.gestures.columnPinch
import app.obvoto.shared.screens.BrowseScrollingGrid
import app.obvoto.shared.screens.ForwardCollectionPositions
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Compose grid hosting adapter rows, with optional forward looping, wheel scrolling and column pinch. */
internal class SharedAndroidBrowseCollection(
    private val host: View,
    internal val adapter: AndroidBrowseRows,
    private val scope: CoroutineScope,
    initialPasses: Int,
    firstIndex: Int,
    firstOffset: Int,
    internal val onFirstVisible: () -> Unit,
    private val onRowsChanged: () -> Unit,
    private val onWidthChanged: (Int) -> Unit,
    private val folderAt: (Int?) -> String?,
    private val onPinch: (String, Int) -> Unit,
    private val loopKey: String? = "FilesForwardLoop",
    private val columns: () -> Int = { 840 },
    private val virtualSpans: Boolean = true,
    private val closeRows: () -> Unit,
    private val interactionEnabled: () -> Boolean = { true },
    // Reports whether the whole collection fits in the viewport.
    internal val onContentFits: (Boolean) -> Unit = {},
    private val highlightThumbnail: Boolean = false,
) {
    // Set from onSizeChanged as the grid width minus 12dp, which is the 6dp horizontal content
    // padding on each side, and never below 1. It stays 0 until the first measure.
    var width = 0
        private set
    // The starting index and offset are displayed indices, so they include any pass beyond the
    // first.
    val state = LazyGridState(firstIndex, firstOffset)
    // Counts how often the source rows repeat in the grid; every mapping here treats passes > 1 as
    // looping. It is snapshot state, so a change recomposes Content with a new item count.
    var passes by mutableIntStateOf(initialPasses.coerceAtLeast(1)); internal set
    /** Bottom inset reserved for UI drawn over the grid. */
    var destinationInset by mutableIntStateOf(0)
    // Added to destinationInset as the grid's bottom content padding, in pixels converted to dp.
    var selectionInset by mutableIntStateOf(0)
    // The var already generates a JVM setter named setSelectionInset(int), so this explicit
    // function needs another JVM name to avoid a signature clash.
    @JvmName("applySelectionInset") fun setSelectionInset(inset: Int) { selectionInset = inset }
    // Bumping this re-runs every hosted row's update so selection styling refreshes without a
    // rebind.
    var selectionRevision by mutableIntStateOf(0)
    // Wheel deltas go through the nested-scroll chain and the remainder is applied directly to the grid.
    private val wheelDispatcher = NestedScrollDispatcher()
    // Consumes nothing itself. It lets the nestedScroll modifier attach wheelDispatcher so that
    // ancestors can take part in wheel scrolls.
    private val wheelConnection = object : NestedScrollConnection {}
    // Wheel pixels gathered since the last frame; scrollByWheel bounds the total to one host
    // height in either direction.
    private var pendingWheelDistance = 0f
    // Keeps applyWheelOnFrame posted at most once per frame.
    private var wheelFrameScheduled = false
    // Clears the flag before applying, so events that arrive after this frame can schedule the
    // next one.
    private val applyWheelOnFrame = Runnable {
        wheelFrameScheduled = false
        val distance = pendingWheelDistance
        pendingWheelDistance = 0f
        // Queued wheel distance is dropped while interaction is disabled.
        if (interactionEnabled()) applyWheelDistance(distance)
    }
    // Mode 0 is Context.MODE_PRIVATE. The listener below is registered as soon as the object is
    // built.
    private val settings: SharedPreferences = host.context.getSharedPreferences("Settings", 0)
    // Bumped on every change to the loop preference so Content re-reads it.
    private var loopRevision by mutableIntStateOf(0)
    // Displayed index that should take focus once its row is bound, or -1 for none.
    private var focusIndex by mutableIntStateOf(-1)
    // Kept in a field because SharedPreferences holds listeners only weakly; close unregisters it.
    private val loopListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == loopKey) loopRevision++
    }.also { settings.registerOnSharedPreferenceChangeListener(it) }

    // One layout snapshot taken in Content. originalFits is true when the first cycle of rows is
    // entirely visible from the top, and canAdvance mirrors canScrollForward.
    internal data class ScrollRange(
        val count: Int,
        val lastVisible: Int?,
        val originalFits: Boolean,
        val canAdvance: Boolean,
    )

    // Negates the item's top offset, so an item whose top sits 40px above the viewport gives 40.
    // The result is null when that item in the current pass is not laid out.
    fun visibleScrollOffset(position: Int): Int? {
        val displayed = displayedPosition(position)
        return state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == displayed }?.offset?.y?.let { -it }
    }

    /** Scrolls to the position and focuses its row once it has been bound. */
    fun focus(position: Int, offset: Int = 0) {
        // Set before scrolling so the row's update callback sees it once the row is bound.
        focusIndex = displayedPosition(position)
        scrollTo(position, offset)
    }

    // Number of displayed items for count source rows at the current passes.
    internal fun displayCount(count: Int) = ForwardCollectionPositions.count(count, passes > 1, passes)

    /** Maps a displayed index to its source index, or null for gaps and indices outside the source. */
    private fun sourceAt(index: Int, count: Int, looping: Boolean = passes > 1) =
        if (index >= 0 && count != 0) ForwardCollectionPositions.source(index, count, looping)
            .takeIf { it < count } else null

    // Re-sends the last measured width without waiting for a size change.
    fun refreshGeometry() = onWidthChanged(width)

    // Returns false when disabled, detached or given zero, so the caller can handle the event
    // itself. For example, with a host 800px tall, 700 pending and a delta of 300, the total is
    // clamped to 800.
    fun scrollByWheel(delta: Int): Boolean {
        if (!interactionEnabled() || !host.isAttachedToWindow || delta == 0) return false
        // At least 1, so a host not yet laid out still gives a valid clamp range.
        val oneFrame = host.height.coerceAtLeast(1).toFloat()
        pendingWheelDistance = (pendingWheelDistance + delta).coerceIn(-oneFrame, oneFrame)
        if (!wheelFrameScheduled) {
            wheelFrameScheduled = true
            host.postOnAnimation(applyWheelOnFrame)
        }
        return true
    }

    // With a distance of 100, wheelDelta.y is -100. With no pre-consumption, dispatchRawDelta(100)
    // moves the grid forward, consumedY becomes -100, and 0 remains for post-scroll.
    // dispatchRawDelta takes scroll distance, the opposite sign of a nested-scroll delta, which is
    // why both sides are negated.
    private fun applyWheelDistance(distance: Float) {
        if (distance == 0f) return
        val wheelDelta = Offset(x = 0f, y = -distance)
        val preConsumed = wheelDispatcher.dispatchPreScroll(wheelDelta, NestedScrollSource.UserInput)
        val afterPre = wheelDelta - preConsumed
        val consumedY = -state.dispatchRawDelta(-afterPre.y)
        val parentConsumed = Offset(x = 0f, y = consumedY)
        val postConsumed = wheelDispatcher.dispatchPostScroll(
            parentConsumed,
            afterPre - parentConsumed,
            NestedScrollSource.UserInput,
        )
        val consumedByAnything = preConsumed.y + parentConsumed.y + postConsumed.y
        // Interaction is reported only when the grid or an ancestor actually moved.
        if (consumedByAnything != 0f) WorkCoordinator.interaction()
    }

    // The item offset is passed as 0, so the fraction changes only when a whole item crosses the
    // top.
    fun scrollFraction(): Float {
        val layout = state.layoutInfo
        return BrowseScrollRange.estimatedItems(layout.totalItemsCount, layout.visibleItemsInfo.size)
            .fraction(state.firstVisibleItemIndex, 0, state.canScrollBackward, state.canScrollForward)
    }

    // Inverse of scrollFraction. A null target leaves the grid unchanged, and requestScrollToItem
    // takes effect on the next measure without a coroutine.
    fun scrollToFraction(fraction: Float) {
        val layout = state.layoutInfo
        val target = BrowseScrollRange.estimatedItems(layout.totalItemsCount, layout.visibleItemsInfo.size)
            .target(fraction) ?: return
        state.requestScrollToItem(target.index, target.offset)
    }

    // Null when nothing is laid out or when the first visible index is a gap between passes.
    fun firstSource() = if (state.layoutInfo.visibleItemsInfo.isEmpty()) null
        else sourceAt(state.firstVisibleItemIndex, adapter.collectionCount)

    // Positions outside the source rows are ignored.
    fun scrollTo(position: Int, offset: Int = 0) {
        if (position !in 0 until adapter.collectionCount) return
        // Keeps the requested item on the pass currently being viewed.
        scope.launch { state.scrollToItem(displayedPosition(position), offset) }
    }
    // Finds the pass that holds the first visible item and caps it at passes - 1, in case the grid
    // still shows an index from before passes shrank. The source position is then converted into
    // that pass.
    private fun displayedPosition(position: Int): Int {
        val count = adapter.collectionCount
        val pass = ForwardCollectionPositions.pass(
            state.firstVisibleItemIndex, count, passes > 1,
        ).coerceAtMost(passes - 1)
        return ForwardCollectionPositions.displayPosition(position, count, pass)
    }
    // Drops any pending focus and repetition, and jumps to index 0 on the next measure.
    fun resetToTop() { focusIndex = -1; passes = 1; state.requestScrollToItem(0) }
    // The queued frame is removed first so the runnable cannot scroll after close; the adapter
    // rows are closed last.
    fun close() {
        host.removeCallbacks(applyWheelOnFrame)
        wheelFrameScheduled = false
        pendingWheelDistance = 0f
        settings.unregisterOnSharedPreferenceChangeListener(loopListener)
        closeRows()
    }

    @Composable
    fun Content() {
        // Reading the revision here recomposes Content and restarts the effects keyed on it
        // whenever the adapter data changes.
        val collectionRevision = adapter.collectionRevision
        val rows = adapter.displayRows()
        val count = rows.size
        val context = host.context
        // Re-read only when loopRevision changes. With a null loopKey, looping stays off.
        val looping = remember(loopRevision) { loopKey?.let { NavigationCustomization.loop(context, it) } ?: false }
        val cycleSize = count
        val repetitions = passes > 1
        val total = displayCount(count)
        // Stable item keys for the current collection revision.
        val stableKeys = remember(collectionRevision) { List(rows.size) { adapter.displayIdentity(it) } }
        val density = LocalDensity.current

        // Tells the owner that the rows changed and re-reports the first visible item after each
        // data revision.
        LaunchedEffect(collectionRevision) { onRowsChanged(); onFirstVisible() }
        // Restarts on a new revision, loop setting or row count. When repeating is no longer
        // allowed, it collapses to one pass and keeps the first visible source row at the same
        // scroll offset.
        LaunchedEffect(collectionRevision, looping, cycleSize) {
            val loopAllowed = ForwardCollectionPositions.canRepeat(
                looping, adapter.collectionContentCount,
            )
            if (!loopAllowed && passes > 1 && cycleSize > 0) {
                val first = firstSource() ?: 0; passes = 1; state.requestScrollToItem(first, state.firstVisibleItemScrollOffset)
            }
            snapshotFlow {
                val layout = state.layoutInfo
                val last = layout.visibleItemsInfo.firstOrNull { it.index == cycleSize - 1 }
                // Fits only when the grid sits at its top and the first cycle's last row ends
                // above the viewport end minus bottom padding. With an end of 1000, padding of 120
                // and a last row at y 800 with height 100, 900 > 880, so it does not fit.
                val fits = !(state.firstVisibleItemIndex != 0 || state.canScrollBackward || last == null ||
                    last.offset.y + last.size.height > layout.viewportEndOffset - layout.afterContentPadding)
                ScrollRange(layout.totalItemsCount, layout.visibleItemsInfo.lastOrNull()?.index, fits, state.canScrollForward)
            }.collect { range ->
                if (range.count == displayCount(cycleSize)) onContentFits(range.originalFits || cycleSize == 0)
                if (loopAllowed && range.count == displayCount(cycleSize)) passes = ForwardCollectionPositions.measuredPasses(
                    cycleSize,
                    passes,
                    range.lastVisible,
                    range.originalFits,
                    range.canAdvance,
                )
            }
        }
        // The first visible position is reported on every change. Interaction is reported only
        // while a scroll is in progress.
        LaunchedEffect(Unit) {
            snapshotFlow { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset }.collect {
                if (state.isScrollInProgress) WorkCoordinator.interaction(); onFirstVisible()
            }
        }
        val controller = rememberCoroutineScope()
        val targetColumns = columns()
        // Keys are consumed only when handled. focusable lets the grid receive them.
        val pagesByKey = Modifier.onKeyEvent { event ->
            if (!interactionEnabled() || event.type != KeyEventType.KeyDown || total == 0) {
                false
            } else {
                val last = state.layoutInfo.visibleItemsInfo.lastOrNull()
                // Page size is the distance from the first to the last visible index, at least 1.
                // With first 10 and last 25, PageDown targets 25, capped at total - 1.
                val page = ((last?.index ?: state.firstVisibleItemIndex) - state.firstVisibleItemIndex).coerceAtLeast(1)
                val target = when (event.key) {
                    Key.MoveHome -> 0
                    Key.MoveEnd -> total - 1
                    Key.PageUp -> (state.firstVisibleItemIndex - page).coerceAtLeast(0)
                    Key.PageDown -> (state.firstVisibleItemIndex + page).coerceAtMost(total - 1)
                    else -> return@onKeyEvent false
                }
                // Runs on a scope tied to this composition, so pending jumps end when it leaves.
                controller.launch { state.scrollToItem(target, 0) }; true
            }
        }.focusable()
        // The pinch hit-test walks the visible item rectangles. A miss or a gap passes null to
        // folderAt, and a null folder skips onPinch.
        BrowseScrollingGrid(
            state = state,
            columns = targetColumns,
            virtualSpans = virtualSpans,
            modifier = Modifier.fillMaxSize().nestedScroll(wheelConnection, wheelDispatcher)
                .then(pagesByKey)
                .onSizeChanged { width = (it.width - with(density) { 12.dp.roundToPx() }).coerceAtLeast(1); onWidthChanged(width) }
                .columnPinch({ offset ->
                    val hit = state.layoutInfo.visibleItemsInfo.firstOrNull {
                        offset.x >= it.offset.x && offset.y >= it.offset.y &&
                            offset.x < it.offset.x + it.size.width && offset.y < it.offset.y + it.size.height
                    }
                    // Returns null while interaction is disabled, which makes the pinch a no-op.
                    if (interactionEnabled()) folderAt(hit?.let { sourceAt(it.index, count, repetitions) }) else null
                },
                PointerEventPass.Initial,
                { folder, steps -> folder?.let { onPinch(it, steps) } },
            ),
            contentPadding = PaddingValues(6.dp, 6.dp, 6.dp, with(density) { (destinationInset + selectionInset).toDp() }),
        ) {
            // Keys pair the pass with the row's stable identity, so one row shown in two passes
            // keeps distinct keys. Gaps take a full line, and rows use their span clamped to
            // 1..maxLineSpan. contentType is the view type, so slots are reused only among rows of
            // the same type.
            items(
                count = total,
                key = { index ->
                    val pass = ForwardCollectionPositions.pass(index, count, repetitions); val source = sourceAt(index, count, repetitions)
                    if (source == null) "gap:$pass" else "$pass:${stableKeys[source]}"
                },
                span = { index ->
                    val source = sourceAt(index, count, repetitions)
                    GridItemSpan(if (source != null) rows[source].span.coerceIn(1, maxLineSpan) else maxLineSpan)
                },
                contentType = { index -> sourceAt(index, count, repetitions)?.let(adapter::getItemViewType) },
            ) { index ->
                val source = sourceAt(index, count, repetitions)
                // A displayed index with no source row is drawn as a divider.
                if (source == null) {
                    Box(Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 16.dp), Alignment.Center) {
                        HorizontalDivider(thickness = 4.dp)
                    }
                    return@items
                }
                val row = rows[source]
                // Rows with spacerBefore of 0 or more are rendered as a zero-height spacer instead
                // of an adapter view.
                if (row.spacerBefore >= 0) {
                    Spacer(Modifier.height(0.dp)); return@items
                }
                val viewType = adapter.getItemViewType(source)
                // Rows with a slot get a fixed height from the adapter, and their item view is
                // stretched to fill it; other rows wrap their content.
                val measuredHeight = if (row.slot >= 0) with(density) { adapter.collectionHeight(source).toDp() } else null
                // Each adapter row is hosted as an Android view, grouped by its view type.
                androidx.compose.runtime.key(viewType) {
                    AndroidView(
                        factory = { viewContext ->
                            FrameLayout(viewContext).also { frame ->
                                val holder = adapter.createViewHolder(frame, viewType); frame.tag = holder
                                frame.addView(holder.itemView, FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    if (measuredHeight != null) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                                ))
                            }
                        },
                        modifier = Modifier.fillMaxWidth().then(measuredHeight?.let { Modifier.height(it) } ?: Modifier),
                        // Reset also clears the bound identity so the reused row is bound again.
                        onReset = { frame -> (frame.tag as RecyclerView.ViewHolder)
                            .let(adapter::onViewRecycled); frame.setTag(R.id.albumLoopIdentity, null) },
                        onRelease = { frame -> (frame.tag as RecyclerView.ViewHolder)
                            .let(adapter::onViewRecycled) },
                        update = { frame ->
                            val holder = frame.tag as RecyclerView.ViewHolder
                            // Rebind only when the data revision or the source row changes.
                            holder.itemView.setTag(R.id.albumLoopIdentity, index)
                            val bindingIdentity = collectionRevision to source
                            if (frame.getTag(R.id.albumLoopIdentity) != bindingIdentity) {
                                // The frame's tag under this id holds the revision and source
                                // pair. The item view's tag under the same id holds the displayed
                                // index, which the focus check uses.
                                adapter.onBindViewHolder(holder, source)
                                frame.setTag(R.id.albumLoopIdentity, bindingIdentity)
                            }
                            // Reading selectionRevision re-runs this update when the selection changes.
                            selectionRevision
                            adapter.updateCollectionSelection(holder, source)
                            // Focus the requested row once laid out and briefly outline it.
                            val itemView = holder.itemView
                            if (focusIndex == index) itemView.post { if (focusIndex == index &&
                                itemView.getTag(R.id.albumLoopIdentity) == index) {
                                // Re-checked inside the post because the frame may be serving
                                // another index by then. Clearing focusIndex first stops later
                                // updates from focusing the row again.
                                focusIndex = -1; itemView.requestFocus()
                                val target = if (highlightThumbnail)
                                    itemView.findViewById<View>(R.id.thumbnail) ?: itemView else itemView
                                // Only restores the saved foreground after 2200 ms if the ring is
                                // still in place, so a newer outline is not cleared.
                                val previous = target.foreground
                                val ring = GradientDrawable().apply {
                                    setColor(Color.TRANSPARENT)
                                    // The outline is 3dp wide, using the secondary container color
                                    // on thumbnails and the primary color otherwise.
                                    setStroke(with(density) { 3.dp.roundToPx() }, MaterialColors.getColor(itemView,
                                        if (highlightThumbnail) R.attr.colorSecondaryContainer else R.attr.colorPrimary))
                                }
                                target.foreground = ring
                                target.postDelayed({ if (target.foreground === ring) target.foreground = previous }, 2200)
                            } }
                        },
                    )
                }
            }
        }
    }
}
