/*
 * Drives the video viewer's A-B loop controls. The A, B and close actions edit the range through
 * range and setRange, and the trim and GIF actions receive a valid range. refresh syncs the
 * buttons' visibility and selection and the seek bar's loop marks. It runs after each action, and
 * every 100 ms while the owner is resumed, through a main-thread runnable started in onResume and
 * removed in onPause and onDestroy.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import app.iso.gk.databinding.ActivityVideoPlayerBinding

class ViewerAbTimeControls(
    private val owner: LifecycleOwner,
    private val b: ActivityVideoPlayerBinding,
    private val player: Player,
    private val key: () -> Long?,
    private val range: () -> Pair<Long?, Long?>,
    private val trim: ((Long?, Long?) -> Unit)? = null,
    private val gif: ((Long?, Long?) -> Unit)? = null,
    private val setRange: (Long?, Long?) -> Unit
) : DefaultLifecycleObserver {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 100L)
        }
    }

    /**
     * mediaKey records which item opened belongs to; when key() changes, refresh resets opened
     * from whether the new range has an A point.
     */
    private var mediaKey: Long? = null
    private var opened = false

    init {
        b.btnAbLoop.setOnClickListener {
            mediaKey = key()
            opened = true
            refresh()
        }

        b.abTimeControls.configure(
            {
                // Inside these lambdas a and b are the A and B times in milliseconds, and b
                // shadows the binding. Pressing A when A is set clears it; otherwise A is set at
                // the playback position, unless that is at or after B.
                val current = range()
                val a = current.first
                val b = current.second
                val position = player.currentPosition.coerceAtLeast(0L)
                when {
                    a != null -> setRange(null, b)
                    b != null && position >= b -> invalidRange()
                    else -> {
                        setRange(position, b)
                        // With B already set, e.g. B 8000 and position 3000, A becomes 3000 and
                        // playback is seeked to the new A.
                        if (b != null) player.seekTo(position)
                    }
                }
                refresh()
            },
            {
                val current = range()
                val a = current.first
                val b = current.second
                val position = player.currentPosition.coerceAtLeast(0L)
                when {
                    b != null -> setRange(a, null)
                    a != null && position <= a -> invalidRange()
                    else -> {
                        setRange(a, position)
                        // Setting B restarts playback from A, so the new loop plays from its
                        // start; if B would not be after A, a toast is shown instead.
                        if (a != null) player.seekTo(a)
                    }
                }
                refresh()
            },
            {
                setRange(null, null)
                opened = false
                refresh()
            },
            { selectedRange(trim) },
            { selectedRange(gif) }
        )

        owner.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        // Removing the runnable first keeps a repeated onResume from starting two ticking loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    override fun onPause(owner: LifecycleOwner) {
        handler.removeCallbacks(tick)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        handler.removeCallbacks(tick)
        b.seekBarVideoProgress.showLoop(null, null, 0L)
    }

    private fun invalidRange() {
        Toast.makeText(
            b.root.context,
            "B must be later than A",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun selectedRange(action: ((Long?, Long?) -> Unit)?) {
        val current = range()
        val a = current.first
        val b = current.second
        // Trim and GIF only receive a range where both ends are set and B is after A; otherwise
        // nothing happens.
        if (a != null && b != null && b > a) action?.invoke(a, b)
    }

    private fun refresh() {
        if (mediaKey != key()) {
            mediaKey = key()
            opened = range().first != null
        }

        // The controls show only while the toolbar is visible, and the loop button and the A-B bar
        // replace each other depending on opened.
        val visible =
            b.videoControlsToolbar.visibility == android.view.View.VISIBLE
        b.abTimeControls.visibility =
            if (visible && opened) android.view.View.VISIBLE else android.view.View.GONE
        b.btnAbLoop.visibility =
            if (visible && !opened) android.view.View.VISIBLE else android.view.View.GONE

        val current = range()
        val start = current.first
        val end = current.second
        b.btnAbLoop.isSelected = start != null && end != null && end > start

        // The trim and GIF buttons need an open bar, a valid range, a trim callback and a visible
        // parent of btnEdit; GIF also needs its own callback.
        val secondaryVisible =
            opened &&
                    start != null &&
                    end != null &&
                    end > start &&
                    trim != null &&
                    (b.btnEdit.parent as android.view.View).visibility ==
                    android.view.View.VISIBLE

        b.abTimeControls.display(
            start,
            end,
            secondaryVisible,
            secondaryVisible && gif != null
        )
        b.seekBarVideoProgress.showLoop(start, end, player.duration)
    }
}
