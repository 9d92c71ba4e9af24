/*
 * Wraps a Compose timeline slider in a FrameLayout so view code can read and set an integer
 * progress from 0 to 1000 and get scrub callbacks. Slider events go through lambdas that check the
 * current generation and a dragging flag before calling the callbacks registered in
 * setScrubCallbacks. While a drag is running, progress writes from outside are ignored so the
 * thumb stays under the finger. cancelTracking bumps the generation, which rebuilds the slider and
 * turns the old lambdas into no-ops. showLoop turns a start/end pair into a fraction range that
 * the slider draws as a loop.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerTimelineSlider
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

class SharedViewerSeekBar constructor(
  context: Context,
  attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
  /**
   * The thumb position as a fraction; progress reads it scaled by 1000, so 0.4567 reads as 457.
   */
  private val position = mutableFloatStateOf(0f)
  /**
   * A null value means no loop range is drawn.
   */
  private val activeRange = mutableStateOf<ClosedFloatingPointRange<Float>?>(null)
  /**
   * Each slider lambda captures this value when it is created and drops its call once the value
   * has moved on.
   */
  private val generation = mutableIntStateOf(0)
  /**
   * True from the first scrub until commit or cancel; it gates begin() and blocks the progress
   * setter.
   */
  private var dragging = false
  /**
   * No-op defaults stay until setScrubCallbacks replaces them.
   */
  private var begin: () -> Unit = {}
  private var change: (Int) -> Unit = {}
  private var finish: (Int) -> Unit = {}
  private var cancel: () -> Unit = {}

  init {
    val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
    addView(ComposeView(context).apply {
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent {
        val activeGeneration = generation.intValue
        // A new generation recreates the slider and ignores callbacks from the old one.
        key(activeGeneration) {
          ViewerTimelineSlider(
            fraction = position.floatValue,
            onScrub = remember(activeGeneration, this@SharedViewerSeekBar) {
              { fraction: Float ->
                if (activeGeneration == generation.intValue) {
                  // Only the first scrub of a drag calls begin(); later ones just move the thumb.
                  if (!dragging) {
                    dragging = true
                    begin()
                  }
                  // The position is written before change() runs, so the callback and progress see
                  // the new value.
                  position.floatValue = fraction
                  change(progress)
                }
              }
            },
            onCommit = remember(activeGeneration, this@SharedViewerSeekBar) {
              {
                // A commit without an earlier scrub is ignored, so finish() runs at most once per
                // drag.
                if (activeGeneration == generation.intValue && dragging) {
                  dragging = false
                  finish(progress)
                }
              }
            },
            active = Color(primary),
            loop = activeRange.value,
            onCancel = remember(activeGeneration, this@SharedViewerSeekBar) {
              {
                // cancelTracking also bumps the generation, so the slider is rebuilt after a
                // cancel.
                if (activeGeneration == generation.intValue) cancelTracking()
              }
            },
            modifier = Modifier.fillMaxSize(),
          )
        }
      }
    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  var progress: Int
    get() = (position.floatValue * 1_000f).roundToInt()
    set(value) {
      // Out-of-range values are clamped: 1500 becomes 1.0 and -3 becomes 0.
      if (!dragging) position.floatValue = value.coerceIn(0, 1_000) / 1_000f
    }

  /**
   * Each call replaces all four earlier callbacks.
   */
  fun setScrubCallbacks(
    onStart: () -> Unit,
    onChange: (Int) -> Unit,
    onFinish: (Int) -> Unit,
    onCancel: () -> Unit,
  ) {
    begin = onStart
    change = onChange
    finish = onFinish
    cancel = onCancel
  }

  fun cancelTracking() {
    // The generation is bumped even when no drag is running, so every call rebuilds the slider.
    generation.intValue += 1
    // cancel() runs only if a drag had begun.
    if (!dragging) return
    dragging = false
    cancel()
  }

  fun showLoop(start: Long?, end: Long?, duration: Long) {
    // A missing or empty range, an end before its start, or a duration of zero or less clears the
    // loop.
    activeRange.value = if (start == null || end == null || end <= start || duration <= 0L) {
      null
    } else {
      // For example, start 2500, end 7500 and duration 10000 give 0.25..0.75; a point past the
      // duration is clamped to 1.
      start.toFloat().div(duration).coerceIn(0f, 1f)..
        end.toFloat().div(duration).coerceIn(0f, 1f)
    }
  }
}
