/*
 * Shows a step-by-step tutorial over an activity by adding one full-size overlay to the window's
 * decor view. show keeps at most one Guide per activity in a weak map, attaches it and observes
 * the lifecycle owner. The Guide dims the screen around an even-odd cutout over the current target
 * and places a Compose card above, below or centred. It can also pass touches inside the cutout to
 * the target. Every way out (skip, Back, the last button, pause, destroy or dismiss) goes through
 * finish, which detaches the overlay, clears the map entry and calls onDismiss once.
 */
package app.iso.gk.utils

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.SpotlightTutorialCard
import com.google.android.material.color.MaterialColors
import java.util.WeakHashMap

/** Sequential tooltips: every step dims the app, clips a hole around one view, and places one text card. */
object GuidedSpotlight {

    /**
     * Keys are held weakly, so this map does not keep an activity reachable. While an activity has
     * an entry, show returns false for it.
     */
    private val active = WeakHashMap<Activity, Guide>()

    /**
     * Returns true only if the guide was attached. It returns false for empty steps, a finishing
     * or destroyed activity, an existing guide, an owner below RESUMED, or a decor view that is
     * not a ViewGroup.
     */
    fun show(
        activity: Activity,
        owner: LifecycleOwner,
        steps: List<Step>,
        allowTargetTouch: Boolean = false,
        actionLabel: String = "Show me",
        action: (() -> Unit)? = null,
        onDismiss: () -> Unit = {}
    ): Boolean {
        if (steps.isEmpty() || activity.isFinishing || activity.isDestroyed) return false
        if (active.containsKey(activity) || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return false
        val host = activity.window.decorView as? ViewGroup ?: return false
        val guide = Guide(activity, owner, host, steps, allowTargetTouch, actionLabel, action, onDismiss)
        active[activity] = guide
        host.addView(guide, ViewGroup.LayoutParams(-1, -1))
        // The owner is already RESUMED, so adding the observer replays onCreate through onResume,
        // which do nothing here. A later onPause or onDestroy ends the guide.
        owner.lifecycle.addObserver(guide)
        guide.present()
        return true
    }

    fun dismiss(activity: Activity) {
        active[activity]?.finish()
    }

    /**
     * A null target, or one not shown, gets no cutout, and the card is then centred.
     */
    data class Step(val title: String, val message: String, val target: View?)

    private class Guide(
        val activity: Activity,
        val owner: LifecycleOwner,
        val host: ViewGroup,
        val steps: List<Step>,
        val passTouch: Boolean,
        val actionLabel: String,
        val action: (() -> Unit)?,
        val completed: () -> Unit
    ) : FrameLayout(activity), DefaultLifecycleObserver {
        private val accent = MaterialColors.getColor(host, R.attr.colorPrimary)
        private val hole = RectF()
        private val shadePath = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val card = ComposeView(activity)
        /**
         * This is Compose state, so incrementing it recomposes the card with the next step's texts
         * and button label.
         */
        private var index by mutableIntStateOf(0)
        private var ended = false
        /**
         * Set on ACTION_DOWN and cleared on UP or CANCEL, so a whole gesture either goes to the
         * target or stays here.
         */
        private var forwarding = false
        /**
         * Runs on every global layout pass, so the card and cutout follow target moves and
         * visible-frame changes such as the keyboard.
         */
        private val relayout = ViewTreeObserver.OnGlobalLayoutListener { positionCard() }

        init {
            card.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            card.elevation = dp(8).toFloat()
            card.setContent {
                SharedAndroidTheme(card) {
                    val step = steps[index]
                    // Every step except the last shows "Next". The last step shows actionLabel
                    // only when an action exists, otherwise "Got it".
                    SpotlightTutorialCard(
                        index = index,
                        count = steps.size,
                        title = step.title,
                        message = step.message,
                        actionLabel = if (index < steps.lastIndex) "Next" else if (action != null) actionLabel else "Got it",
                        onAction = ::advance,
                        onSkip = ::finish
                    )
                }
            }
            // A ViewGroup skips onDraw unless this flag is cleared, and the shade is drawn in
            // onDraw.
            setWillNotDraw(false)
            // Being clickable makes this view consume touches outside the card, so they never
            // reach the app underneath.
            isClickable = true
            // This lets requestFocus in present succeed even in touch mode, so the key listener
            // receives Back.
            isFocusableInTouchMode = true
            addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both halves of Back are consumed, but the guide ends only on ACTION_UP.
                    if (event.action == KeyEvent.ACTION_UP) finish()
                    true
                } else false
            }
            viewTreeObserver.addOnGlobalLayoutListener(relayout)
        }

        override fun onPause(owner: LifecycleOwner) = finish()

        override fun onDestroy(owner: LifecycleOwner) = finish()

        private fun dp(value: Int) =
            (value * resources.displayMetrics.density).toInt()

        private fun advance() {
            if (ended) return
            if (index < steps.lastIndex) {
                index += 1
                present()
            } else {
                // finish runs before action, so the overlay is gone and onDismiss has already run
                // when action executes.
                finish()
                action?.invoke()
            }
        }

        fun present() {
            val step = steps[index]
            // Posting waits until after layout, so width and height are set. ended is checked
            // again because the guide may finish before the post runs.
            post {
                if (!ended) {
                    positionCard()
                    requestFocus()
                    announceForAccessibility("${step.title}. ${step.message}")
                }
            }
        }

        /**
         * Example at density 1 on a 1080x2000 overlay at screen y 0, with visible frame 60..2000.
         * minTop is 60, maxBottom is min(2000, 1988) = 1988, card width is min(1056, 420) = 420
         * and left is 330. If the target spans y 1500..1600, the hole is 1497..1603. A 300-tall
         * card fits above, since 1497-300-20 = 1177 ≥ 60, so its top is 1177.
         */
        private fun positionCard() {
            if (width == 0 || height == 0 || ended) return
            val location = IntArray(2)
            getLocationOnScreen(location)
            val visibleFrame = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
            val minTop = (visibleFrame.top - location[1]).coerceAtLeast(dp(12))
            val maxBottom = (visibleFrame.bottom - location[1]).coerceAtMost(height - dp(12))
            hole.setEmpty()
            // Only a shown target with a visible area gets a hole. Its global rect is shifted by
            // the overlay's screen position and then grown by 3dp on each side.
            steps[index].target?.takeIf(View::isShown)?.let { target ->
                val rect = Rect()
                if (target.getGlobalVisibleRect(rect)) {
                    rect.offset(-location[0], -location[1])
                    hole.set(rect)
                    hole.inset(-dp(3).toFloat(), -dp(3).toFloat())
                }
            }
            val width = (this.width - dp(24)).coerceAtLeast(1).coerceAtMost(dp(420))
            // The height limit never drops below 100dp, even when the visible frame is smaller.
            val availableHeight = (maxBottom - minTop - dp(24)).coerceAtLeast(dp(100))
            card.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST)
            )
            val cardHeight = card.measuredHeight
            val verticalGap = dp(20)
            // The card goes above the hole if it fits, otherwise below it, otherwise it is centred
            // between minTop and maxBottom. With no hole it is always centred.
            val top = when {
                !hole.isEmpty && hole.top - cardHeight - verticalGap >= minTop ->
                    hole.top.toInt() - cardHeight - verticalGap
                !hole.isEmpty && hole.bottom + cardHeight + verticalGap <= maxBottom ->
                    hole.bottom.toInt() + verticalGap
                else -> minTop + ((maxBottom - minTop) - cardHeight) / 2
            }
            val params = card.layoutParams as LayoutParams
            val left = (this.width - width) / 2
            // Centring gives a top below minTop when the card is taller than the range, so it is
            // clamped.
            val usableTop = top.coerceAtLeast(minTop)
            // Setting layoutParams requests a layout, which fires relayout again. Assigning them
            // only on change stops that from repeating.
            if (
                params.width != width ||
                params.height != cardHeight ||
                params.leftMargin != left ||
                params.topMargin != usableTop
            ) {
                params.width = width
                params.height = cardHeight
                params.leftMargin = left
                params.topMargin = usableTop
                card.layoutParams = params
            }
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            shadePath.rewind()
            // With even-odd filling, the rounded hole inside the full rectangle is left unfilled,
            // so the target shows through undimmed.
            shadePath.fillType = Path.FillType.EVEN_ODD
            shadePath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            if (!hole.isEmpty) {
                shadePath.addRoundRect(hole, dp(12).toFloat(), dp(12).toFloat(), Path.Direction.CW)
            }
            paint.style = Paint.Style.FILL
            paint.color = 0xAA000000.toInt()
            canvas.drawPath(shadePath, paint)
            if (!hole.isEmpty) {
                // The accent outline is drawn only when a hole exists.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = dp(2).toFloat()
                paint.color = accent
                canvas.drawRoundRect(hole, dp(12).toFloat(), dp(12).toFloat(), paint)
            }
        }

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Forwarding applies only when allowed, the DOWN lands inside the hole, and it is
                // not on the card, which can overlap the hole.
                forwarding = passTouch && hole.contains(event.x, event.y) &&
                    !Rect(card.left, card.top, card.right, card.bottom).contains(event.x.toInt(), event.y.toInt())
            }
            if (forwarding) {
                steps[index].target?.let { target ->
                    val root = IntArray(2)
                    val targetLocation = IntArray(2)
                    getLocationOnScreen(root)
                    target.getLocationOnScreen(targetLocation)
                    MotionEvent.obtain(event).run {
                        // The offset is the overlay's screen position minus the target's. With the
                        // overlay at (0,0) and the target at (100,1500), a touch at (150,1550)
                        // reaches the target as (50,50).
                        offsetLocation((root[0] - targetLocation[0]).toFloat(), (root[1] - targetLocation[1]).toFloat())
                        target.dispatchTouchEvent(this)
                        recycle()
                    }
                }
                if (
                    event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                ) forwarding = false
                return true
            }
            // Touches that are not forwarded go to the card, or are consumed by this clickable
            // overlay.
            return super.dispatchTouchEvent(event)
        }

        fun finish() {
            // The ended flag makes repeat calls return early, whether from the skip button, Back,
            // lifecycle events or dismiss. This means completed runs once per guide.
            if (ended) return
            ended = true
            viewTreeObserver.removeOnGlobalLayoutListener(relayout)
            owner.lifecycle.removeObserver(this)
            // Detaching from the window disposes the card's composition, as set by its composition
            // strategy.
            host.removeView(this)
            active.remove(activity)
            completed()
        }
    }
}
