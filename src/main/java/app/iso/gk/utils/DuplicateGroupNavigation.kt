/*
 * Moves between duplicate groups found by scans and opens each group in a viewer. open chooses
 * either the side-by-side compare screen or a single-item player, launches it and finishes the
 * caller. move works out which scan sessions to search. visit then polls each session on the main
 * looper until it finds a neighbouring group, and hands that group to open. The shared moving flag
 * blocks a second move until visit ends by opening a group, failing, or running out of scopes, and
 * handleWheel throttles wheel input into direction deltas.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.Toast
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.AudioPlayerActivity
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.gestures.ViewerWheelNavigation
import kotlin.math.abs

object DuplicateGroupNavigation {
    private val wheel = ViewerWheelNavigation()
    /**
     * Set by move and cleared on every exit path of visit, so navigation requests that overlap are
     * dropped.
     */
    private var moving = false
    private var nextWheelAt = 0L

    fun handleWheel(event: MotionEvent, move: (Int) -> Unit): Boolean {
        if (event.action != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false
        val y = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val x = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // Returns false only for events that are not pointer scrolls or whose axes are both under
        // 0.01; throttled or directionless scrolls still count as consumed.
        if (abs(y) < 0.01f && abs(x) < 0.01f) return false
        val now = SystemClock.elapsedRealtime()
        if (now < nextWheelAt) return true
        // A zero direction neither moves nor starts the cooldown; a nonzero one blocks further
        // moves for 350 ms.
        wheel.direction(y, x, now).takeIf { it != 0 }?.let { delta ->
            nextWheelAt = now + 350
            move(delta)
        }
        return true
    }

    fun open(
        activity: Activity,
        scanId: Long,
        group: List<DuplicateFinderViewModel.Entry>,
        readOnly: Boolean = false,
        compareGroupsViewed: Int = 1,
        individual: Boolean = false,
        startFromEnd: Boolean = false,
    ) {
        // A list of fewer than two entries is not a duplicate group, so nothing opens.
        if (group.size < 2) return

        // Entering the individual viewer backwards starts on the group's last item.
        val selected = if (individual && startFromEnd) {
            group.last()
        } else {
            group.first()
        }.media

        // Only groups that are all images or all videos use the compare screen; mixed groups or
        // individual mode go to a player.
        val canCompare = !individual &&
            (group.all { it.media.isImage } || group.all { it.media.isVideo })

        val intent = if (canCompare) {
            // stacked is true if any fingerprint is square or landscape, for example 1920x1080.
            val stacked = group.any { it.fingerprint.height <= it.fingerprint.width }
            DuplicateCompareActivity.createIntent(
                activity,
                scanId,
                group.map { it.media },
                readOnly,
            ).putExtra("stacked", stacked)
        } else {
            individualIntent(activity, scanId, group, selected, readOnly)
        }

        // The forwarded flag sends the new viewer's result to whoever started this activity, and
        // finish() replaces this screen instead of stacking viewers.
        activity.startActivity(
            intent
                .putExtra("compareGroupsViewed", compareGroupsViewed)
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT),
        )
        activity.finish()
    }

    fun individualIntent(
        context: Context,
        scanId: Long,
        group: List<DuplicateFinderViewModel.Entry>,
        selected: MediaItemObj,
        readOnly: Boolean,
    ): Intent {
        // Every non-audio item, images included, goes to VideoPlayerActivity.
        val target = if (selected.isAudio) {
            AudioPlayerActivity::class.java
        } else {
            VideoPlayerActivity::class.java
        }
        return Intent(context, target)
            .putExtra("duplicateGroup", true)
            .putExtra("duplicateSelectedId", selected.id)
            .putExtra("compareReadOnly", readOnly)
            .putExtra("compareScanId", scanId)
            .also { intent ->
                if (group.size <= 50) {
                    // The item list is only attached for groups of at most 50 entries; larger
                    // groups carry just the selected id and the scan id.
                    intent.putParcelableArrayListExtra(
                        "duplicateItems",
                        ArrayList(group.map { it.media }),
                    )
                }
            }
    }

    fun move(
        activity: Activity,
        scanId: Long,
        currentIds: Set<Long>,
        direction: Int,
        readOnly: Boolean = false,
        compareGroupsViewed: Int = 1,
        individual: Boolean = false,
        beforeOpen: ((() -> Unit) -> Unit)? = null,
    ) {
        if (moving || activity.isFinishing) return
        val started = DuplicateScanSession.request(scanId, false) ?: return
        if (started.model.state.value?.busy == true) return

        // The search runs over the parent scan when one exists, falling back to started if the
        // parent cannot be requested.
        val anchor = DuplicateScanSession.request(started.parentId ?: started.id, false) ?: started
        // If the anchor is busy or has no reviewable groups yet, its child batches are searched,
        // except the one labelled All batches; otherwise only the anchor is searched.
        val scopes = when {
            anchor.model.state.value!!.busy ||
                DuplicateScanSession.reviewGroups(anchor.id).isEmpty() &&
                (!anchor.finished || anchor.model.state.value!!.matchCount <= 0) ->
                DuplicateScanSession.all()
                    .filter { it.parentId == anchor.id && !it.label.endsWith(" \u00b7 All batches") }
                    .ifEmpty { listOf(started) }
            else -> listOf(anchor)
        }
        moving = true
        // A remaining of scopes.size + 1 lets the search come back to the starting scope once:
        // with 3 scopes, start index 1 and direction 1, it visits 1, 2, 0, then 1 again from its
        // first group.
        visit(
            activity,
            scopes,
            direction,
            scanId,
            currentIds,
            beforeOpen,
            compareGroupsViewed,
            individual,
            scopes.indexOfFirst { it.id == started.id }.coerceAtLeast(0),
            scopes.size + 1,
            true,
        )
    }

    private fun visit(activity: Activity, scopes: List<DuplicateScanSession.Request>, direction: Int, scanId: Long, currentIds: Set<Long>, beforeOpen: ((() -> Unit) -> Unit)?, compareGroupsViewed: Int, individual: Boolean, position: Int, remaining: Int, first: Boolean) {
        if (activity.isFinishing || activity.isDestroyed) { moving = false; return }
        if (remaining <= 0) { moving = false; return }
        // floorMod wraps both ways, so position -1 with 3 scopes picks index 2.
        val request = scopes[Math.floorMod(position, scopes.size)]
        DuplicateScanSession.request(request.id)
        // Each scope gets 20 s for its history to load, checked every 50 ms.
        val deadline = SystemClock.elapsedRealtime() + 20000
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                if (activity.isFinishing || activity.isDestroyed) { moving = false; return }
                // Poll until the batch's saved history has been read, giving up on failure or timeout.
                if (!request.historyLoaded) {
                    if (request.historyReadFailed || SystemClock.elapsedRealtime() > deadline) {
                        moving = false
                        Toast.makeText(activity, "Could not load saved batch. Try again.", Toast.LENGTH_LONG).show()
                        return
                    }
                    handler.postDelayed(this, 50L)
                    return
                }
                val state = request.model.state.value!!
                // A busy scope is skipped and uses up one of the remaining visits.
                if (state.busy) {
                    visit(activity, scopes, direction, scanId, currentIds, beforeOpen, compareGroupsViewed, individual, position + direction, remaining - 1, false)
                    return
                }
                val groups = DuplicateScanSession.reviewGroups(request.id).filter { it.size >= 2 }
                val currentIndex = groups.indexOfFirst { group -> group.any { it.media.id in currentIds } }
                // Only the first visit steps from the current group. For example, with 4 groups,
                // the current one at index 3 and direction 1, the target is 4, which is out of
                // range.
                val targetIndex = when {
                    first && currentIndex >= 0 -> currentIndex + direction
                    direction > 0 -> 0
                    else -> groups.lastIndex
                }
                // A single scope wraps around; multiple scopes move on to the next batch instead.
                val group = groups.getOrNull(targetIndex)
                    ?: if (scopes.size == 1 && groups.isNotEmpty()) groups[Math.floorMod(targetIndex, groups.size)] else null
                // Continuing that example, a single scope wraps round to group 0, while several
                // scopes pass on to the next scope.
                if (group != null) {
                    moving = false
                    // Wrapping within a one-group scan lands back on the group already shown, so
                    // nothing reopens.
                    if (request.id == scanId && group.mapTo(LinkedHashSet()) { it.media.id } == currentIds) return
                    // beforeOpen receives the opener, so the caller decides when it runs, or
                    // whether it runs at all.
                    val openGroup = { openIfAlive(activity, request, group, state, compareGroupsViewed, individual, direction) }
                    if (beforeOpen == null) {
                        openGroup()
                        return
                    }
                    beforeOpen(openGroup)
                    return
                }
                visit(activity, scopes, direction, scanId, currentIds, beforeOpen, compareGroupsViewed, individual, position + direction, remaining - 1, false)
            }
        })
    }

    private fun openIfAlive(activity: Activity, request: DuplicateScanSession.Request, list: List<DuplicateFinderViewModel.Entry>, state: DuplicateFinderViewModel.State, compareGroupsViewed: Int, individual: Boolean, direction: Int) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Groups from a running scan open read-only.
            open(activity, request.id, list, state.running, compareGroupsViewed, individual, direction < 0)
        }
    }
}
