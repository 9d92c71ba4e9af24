/*
 * Hosts a Compose timeline inside a FrameLayout and turns raw touch events into scrub, trim and
 * tap callbacks. The clips, active and position properties, plus touched, pending and dragging,
 * are Compose snapshot state, so changing any of them recomposes MergeClipTimeline. ACTION_DOWN
 * picks the touched clip and decides whether the gesture scrubs or trims, and that choice holds
 * for the whole gesture. MOVE then either scrubs or, once past touch slop, computes a trim
 * preview; UP commits the trim or ends the scrub and may fire a click; CANCEL reports an end or
 * cancel. Clip geometry is recomputed by spans() from the current width whenever an event needs
 * it.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.obvoto.shared.editor.MergeClipSpan
import app.obvoto.shared.editor.MergeClipTimeline
import app.obvoto.shared.editor.MergeTimelineClip
import app.obvoto.shared.editor.MergeTimelinePalette
import app.obvoto.shared.editor.TrimTimeStep
import app.obvoto.shared.editor.dragTrim
import app.obvoto.shared.editor.mergeClipSpans
import app.obvoto.shared.editor.mergeScrubPosition
import app.obvoto.shared.editor.trimEdge
import com.google.android.material.color.MaterialColors
import kotlin.math.abs

/**
 * The Merge composition timeline, rendered by the shared Compose [MergeClipTimeline].
 * Touching a clip scrubs through it; dragging a trimmable clip's edge previews the trim live and
 * commits it on release; a click reports the touched clip.
 */
class MergeSegmentBar(context: Context) : FrameLayout(context) {

    /**
     * Hit testing, scrubbing and trimming all index into this list with touched, so replacing it
     * mid-gesture changes which clip those indices refer to.
     */
    internal var clips: List<MergeTimelineClip> by mutableStateOf(emptyList()) // read by the Compose model
    var active: Int by mutableStateOf(0)
    var position: Long by mutableStateOf(0L)
    var onScrubStart: (() -> Unit)? = null
    var onScrub: ((index: Int, posMs: Long) -> Unit)? = null
    var onScrubEnd: (() -> Unit)? = null
    var onTap: ((Int) -> Unit)? = null
    var onDragStart: (() -> Unit)? = null
    /** Live preview of a trim drag: (clip index, startMs, endMs). */
    var onPreview: ((Int, Long, Long) -> Unit)? = null
    /** Commit on drag release: (clip index, startMs, endMs); cancel via [onDragCancel]. */
    var onTrim: ((Int, Long, Long) -> Unit)? = null
    var onDragCancel: (() -> Unit)? = null

    private val activeColor = MaterialColors.getColor(this, R.attr.colorPrimary)
    private val inactiveColor = MaterialColors.getColor(this, R.attr.colorSurfaceContainerHighest)
    private val inactiveTextColor = MaterialColors.getColor(this, R.attr.colorOnSurface)
    private val playheadColor = MaterialColors.getColor(this, R.attr.colorOnPrimary)
    private val density = resources.displayMetrics.density

    /**
     * touched is not reset on release, so the last touched clip stays passed to the timeline as
     * trimIndex after the gesture ends.
     */
    private var touched by mutableStateOf(-1) // -1 = none; read by the Compose model
    /**
     * Seeded with the untouched clip on ACTION_DOWN; UP commits it only when a drag actually
     * started.
     */
    private var pending by mutableStateOf<MergeTimelineClip?>(null) // live trim drag preview (read by the model)
    private var dragging by mutableStateOf(false)
    private var edge = 0 // 0 = scrub, otherwise the trim edge reported by trimEdge
    private var downX = 0f
    private var trimSpan: MergeClipSpan? = null

    init {
        val palette = MergeTimelinePalette(
            active = Color(activeColor),
            inactive = Color(inactiveColor),
            label = Color(inactiveTextColor),
            playhead = Color(playheadColor),
        )
        val view = ComposeView(context).apply {
            // Tie composition disposal to the view-tree lifecycle, not the window.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                MergeClipTimeline(
                    clips = clips,
                    active = active,
                    position = position,
                    palette = palette,
                    modifier = Modifier.fillMaxSize(),
                    trimIndex = touched,
                    trimPreview = if (dragging) pending else null,
                )
            }
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Spans depend on the laid-out width, so this returns nothing meaningful before layout.
     */
    private fun spans(): List<MergeClipSpan> = mergeClipSpans(width.toFloat(), 5 * density, clips)

    private fun scrub(x: Float) {
        // A null result means x maps to no clip position; in that case state stays unchanged and
        // no onScrub fires.
        val t = mergeScrubPosition(x, spans(), clips) ?: return
        active = t.clipIndex
        position = t.positionMs
        onScrub?.invoke(active, position)
    }

    /**
     * Reports a tap only when the gesture began on a clip; touched is -1 otherwise.
     */
    override fun performClick(): Boolean {
        super.performClick()
        if (touched in clips.indices) onTap?.invoke(touched)
        return true
    }

    /**
     * Every touch is taken here, so the ComposeView child never receives input and the timeline
     * only draws.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val spans = spans()
                // Each span is widened by 2dp on both sides, so a touch just outside a clip still
                // hits it; where widened spans overlap, the first one wins.
                touched = spans.withIndex()
                    .firstOrNull { e.x >= it.value.left - 2 * density && e.x <= it.value.right + 2 * density }
                    ?.index ?: -1
                // Returning false on DOWN means no further events arrive for this gesture.
                if (touched < 0) return false
                val span = spans[touched]
                downX = e.x
                pending = clips[touched]
                dragging = false
                trimSpan = span
                // Non-trimmable clips always scrub; for trimmable ones, a press within the 16dp
                // zone that trimEdge checks yields a nonzero edge and starts a trim gesture.
                edge = if (clips[touched].trimmable) span.trimEdge(e.x, 16 * density) else 0
                if (edge == 0) { onScrubStart?.invoke(); scrub(e.x) }
                // Stops a scrolling parent from taking over the horizontal drag; UP and CANCEL
                // release this.
                parent.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (touched !in clips.indices) return false
                if (edge == 0) { scrub(e.x); return true }
                if (edge == 0) return true
                // Movement within touch slop is ignored, so a small jitter on an edge does not
                // start a trim.
                if (abs(e.x - downX) <= ViewConfiguration.get(context).scaledTouchSlop) return true
                if (!dragging) { dragging = true; onDragStart?.invoke() }
                val span = trimSpan ?: return true
                // The offset is measured from the press point rather than the previous event, so
                // each preview is recomputed from the stored clip and does not accumulate.
                val r = clips[touched].dragTrim(edge, e.x - downX, span)
                pending = r
                onPreview?.invoke(touched, r.startMs, r.endMs)
                contentDescription = "Clip ${touched + 1}: ${TrimTimeStep.label(r.startMs)} to ${TrimTimeStep.label(r.endMs)}"
                return true
            }
            MotionEvent.ACTION_UP -> {
                // The final scrub runs before onScrubEnd, so the release position is reported
                // before the scrub is declared finished.
                if (edge == 0) { scrub(e.x); onScrubEnd?.invoke() }
                else if (dragging) { pending?.let { onTrim?.invoke(touched, it.startMs, it.endMs) } }
                parent.requestDisallowInterceptTouchEvent(false)
                // Even a scrub that stayed within slop counts as a click, so a short press both
                // scrubs and triggers onTap.
                if (!dragging && abs(e.x - downX) <= ViewConfiguration.get(context).scaledTouchSlop) performClick()
                dragging = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Unlike UP, no final scrub runs here, and a trim is cancelled rather than
                // committed.
                if (edge == 0) onScrubEnd?.invoke()
                if (dragging) onDragCancel?.invoke()
                dragging = false
                parent.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return true
    }
}
