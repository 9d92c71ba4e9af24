package app.iso.gk.ui.edit.video

import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.TrimTimeControls
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch

// The trim tool's numeric position editor, shown as a Compose sheet over a host view.
object TrimTimeSheet {
    // Attaches the sheet to [host] and returns the function that dismisses it.
    //
    // [current] and [bounds] sample the state at attach time, [step] yields the nearest
    // frame one way, and [change] applies a chosen frame.
    fun show(
        activity: AppCompatActivity,
        host: ViewGroup,
        title: String,
        tag: String,
        current: () -> Long,
        bounds: () -> Pair<Long, Long>,
        step: suspend (positionMs: Long, forward: Boolean, start: Long, end: Long) -> Long?,
        change: (Long) -> Unit,
        onClose: () -> Unit,
        previousLabel: String = "Subtract half a second",
        nextLabel: String = "Add half a second",
    ): () -> Unit {
        val position = mutableStateOf(current())
        val limits = mutableStateOf(bounds())
        val adjusting = mutableStateOf(false)
        // Declared before the view so Done and the back callback can refer to it. It is assigned
        // before addView, because composition reads it once the view is attached.
        lateinit var close: () -> Unit
        val view =
            ComposeView(activity).apply {
                this.tag = tag
                contentDescription = title
                // The sheet consumes taps so they don't reach views beneath it.
                isClickable = true
                setBackgroundColor(
                    MaterialColors.getColor(this, app.iso.gk.R.attr.colorSurface),
                )
                // This is 8dp of elevation converted to pixels.
                elevation = 8f * resources.displayMetrics.density
                // The composition is released when the sheet leaves the host.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                setContent {
                    SharedAndroidTheme(this) {
                        TrimTimeControls(
                            positionMs = position.value,
                            bounds = limits.value.first..limits.value.second,
                            timeStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 20.sp),
                            doneLabel = activity.getString(android.R.string.ok),
                            onStep = { forward ->
                                adjust(
                                    adjusting,
                                    activity,
                                    bounds,
                                    step,
                                    current,
                                    this,
                                    change,
                                    position,
                                    limits,
                                    forward,
                                )
                            },
                            onDone = close,
                            modifier = Modifier.fillMaxSize(),
                            adjusting = adjusting.value,
                            previousLabel = previousLabel,
                            nextLabel = nextLabel,
                        )
                    }
                }
            }
        // Android back dismisses this instead of leaving the editor.
        val back =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    close()
                }
            }
        activity.onBackPressedDispatcher.addCallback(activity, back)
        // Done and Android back can both fire, and this flag makes close run its steps at most
        // once.
        var closed = false
        close = {
            if (!closed) {
                closed = true
                // This stops the slide-in if it is still running when the sheet is removed.
                view.animate().cancel()
                host.removeView(view)
                // Removing the callback lets later back presses reach the editor again.
                back.remove()
                onClose()
            }
        }
        host.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The sheet slides up from the bottom of the host.
        view.translationY = host.height.toFloat()
        // The host's height is 0 until the host is laid out, and then the sheet appears without
        // sliding.
        view.animate().translationY(0f).setDuration(180).start()
        return close
    }

    private fun adjust(
        adjusting: androidx.compose.runtime.MutableState<Boolean>,
        activity: AppCompatActivity,
        bounds: () -> Pair<Long, Long>,
        step: suspend (positionMs: Long, forward: Boolean, start: Long, end: Long) -> Long?,
        current: () -> Long,
        view: ComposeView,
        change: (Long) -> Unit,
        position: androidx.compose.runtime.MutableState<Long>,
        limits: androidx.compose.runtime.MutableState<Pair<Long, Long>>,
        forward: Boolean,
    ) {
        // Taps while a step is in flight are dropped, so only one step runs at a time.
        if (adjusting.value) return
        adjusting.value = true
        activity.lifecycleScope.launch {
            // The controls stay disabled until this lands.
            val limit = bounds()
            // Bounds and position are read again when the coroutine runs, not taken from the
            // sheet's state.
            val next = step(current(), forward, limit.first, limit.second)
            // The sheet can close while the step is in flight, whether by Done or
            // Android back. Writing here then would commit a change that was already
            // dismissed.
            if (view.parent == null) return@launch
            if (next == null) {
                // No frame lies that way within the range.
                Toast
                    .makeText(activity, "No frame in that direction within this range", Toast.LENGTH_SHORT)
                    .show()
            } else {
                change(next)
            }
            // This is read back through current() rather than set to next, so the sheet shows what
            // change stored. It is refreshed even when no frame was found.
            position.value = current()
            limits.value = bounds()
            adjusting.value = false
        }
    }
}
