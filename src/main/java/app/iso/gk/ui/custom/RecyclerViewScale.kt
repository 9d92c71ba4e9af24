/*
 * A grid RecyclerView whose column count comes from saved settings and can be changed with a
 * two-finger pinch. getSavedSpanCount derives the count from split-pane settings or from
 * per-orientation preferences adjusted for window state. updateSpanCountFromPrefs applies that
 * count when preferences, size, configuration or cover-display state change while the view is
 * attached. dispatchTouchEvent diverts multi-finger gestures to the ScaleGestureDetector, and
 * onScale turns pinch steps into a new count, a layout change or a per-folder step. setSpan
 * applies and stores the new count in posted work.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.FoldCoverColumns
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.GridPinchSteps
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.utils.scrollVerticalWheel
import app.obvoto.shared.gestures.GalleryColumnDefaults

class RecyclerViewScale @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Zero until enableScaleGesture sets them; pinching stays off unless 0 < minSpan < maxSpan <=
     * 8.
     */
    private var minSpan = 0
    private var maxSpan = 0
    /**
     * When non-null, the grid shows this many columns, while the saved count is still what gets
     * reported and stepped by a pinch.
     */
    private var virtualSpans: Int? = null
    /**
     * Portrait and landscape column counts handed to effectiveColumns; while set, pinching is off
     * unless folder pinch is enabled.
     */
    private var independentColumns: Pair<Int, Int>? = null
    /**
     * Overrides the computed count, including in split-pane mode, and turns pinching off unless
     * folder pinch is enabled.
     */
    private var forcedSpan: Int? = null
    /**
     * Last count sent to spanListener, so the same value is not sent twice in a row.
     */
    private var reportedSpan: Int? = null
    private var spanListener: SpanListener? = null
    private var coverPanel = false
    /**
     * Display events are listened for only on devices whose manufacturer and model prefix match
     * this check.
     */
    private val samsungFold = Build.MANUFACTURER.equals("samsung", true) &&
        Build.MODEL.startsWith("SM-F9", true)
    /**
     * True from the moment a second pointer lands until the gesture ends with UP or CANCEL;
     * meanwhile no event reaches the normal RecyclerView handling.
     */
    private var multiTouchGesture = false
    private val pinchSteps = GridPinchSteps()
    /**
     * Set by setSpan until its posted work runs; onScale consumes events in between, so at most
     * one change is queued.
     */
    private var spanChangePending = false
    private var pinchLayout: (() -> LibraryViewType)? = null
    private var changePinchLayout: ((LibraryViewType) -> Unit)? = null
    private var folderPinch: FolderPinch? = null
    /**
     * Folder under both fingers when the second finger went down, or null when they hit different
     * folders or none.
     */
    private var activeFolder: String? = null
    // Incremented on every programmatic scroll request made through the layout manager.
    var scrollRequestGeneration: Long = 0L
        private set
    /**
     * Switching the target rereads the span preferences of the new target.
     */
    var settingsTarget: SettingsSortTarget = SettingsSortTarget.LIBRARY
        set(value) {
            if (field == value) return
            field = value
            updateSpanCountFromPrefs()
        }

    /**
     * Receives the saved column count, not a virtual span override.
     */
    interface SpanListener {
        fun onSnapChanged(spanCount: Int)
    }

    /**
     * enabled switches pinching to folder mode; resolve maps a touch point to a folder path or
     * null; step receives that path with the pinch step.
     */
    private class FolderPinch(
        val enabled: () -> Boolean,
        val resolve: (Float, Float) -> String?,
        val step: (String, Int) -> Unit
    )
        
    /**
     * Lazy, so the detector is created on the first touch event.
     */
    private val scaleGesture by lazy { ScaleGestureDetector(context, this) }
    private val sharedPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    /**
     * Reacts to any split-pane key and to this target's portrait and landscape span keys; other
     * keys are ignored.
     */
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith("viewer.split.") == true ||
            key == SettingsSharedPrefs.portraitSpanCountPrefKey(settingsTarget) ||
            key == SettingsSharedPrefs.landscapeSpanCountPrefKey(settingsTarget)
        ) updateSpanCountFromPrefs()
    }
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refreshCoverPanel()
        override fun onDisplayRemoved(displayId: Int) = refreshCoverPanel()
        override fun onDisplayChanged(displayId: Int) {
            // Only changes to the display this view is on matter; display is null while the view
            // is detached.
            if (display != null && displayId == display.displayId) refreshCoverPanel()
        }
    }

    init {
        val column = getSavedSpanCount()
        // Starts with the saved count. Each override below bumps scrollRequestGeneration before
        // delegating, so comparing two readings tells whether a programmatic scroll was requested
        // in between.
        layoutManager = object : GridLayoutManager(context, column) {
            override fun scrollToPosition(position: Int) {
                scrollRequestGeneration++
                super.scrollToPosition(position)
            }

            override fun scrollToPositionWithOffset(position: Int, offset: Int) {
                scrollRequestGeneration++
                super.scrollToPositionWithOffset(position, offset)
            }

            override fun smoothScrollToPosition(
                recyclerView: RecyclerView,
                state: RecyclerView.State,
                position: Int
            ) {
                scrollRequestGeneration++
                super.smoothScrollToPosition(recyclerView, state, position)
            }
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        scrollVerticalWheel(event) || super.dispatchGenericMotionEvent(event)

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // Zero-length scroll callbacks are not reported as interaction.
        if (dx != 0 || dy != 0) WorkCoordinator.interaction()
    }

    fun setIndependentColumns(portrait: Int?, landscape: Int?) {
        // Both values are needed; if either is null, the pair is cleared.
        val value = if (portrait != null && landscape != null) portrait to landscape else null
        if (independentColumns == value) return
        independentColumns = value
        updateSpanCountFromPrefs()
    }

    fun setForcedSpan(span: Int?) {
        if (forcedSpan == span) return
        forcedSpan = span
        updateSpanCountFromPrefs()
    }

    private fun reportSpan(span: Int) {
        // Without a listener nothing is recorded, so the first report after one is set is still
        // delivered.
        if (reportedSpan == span || spanListener == null) return
        reportedSpan = span
        spanListener?.onSnapChanged(span)
    }

    fun enableLayoutPinch(read: () -> LibraryViewType, change: (LibraryViewType) -> Unit) {
        pinchLayout = read
        changePinchLayout = change
    }

    fun enableFolderPinch(
        enabled: () -> Boolean,
        resolve: (Float, Float) -> String?,
        step: (String, Int) -> Unit
    ) {
        // Replaces any earlier folder pinch callbacks.
        folderPinch = FolderPinch(enabled, resolve, step)
    }

    fun setVirtualSpans(spans: Int?) {
        if (virtualSpans == spans) return
        virtualSpans = spans
        updateSpanCountFromPrefs()
    }

    fun preferredColumns(): Int = getSavedSpanCount()
    fun landscapeColumns(): Boolean = shouldUseLandscapeColumns()

    private fun refreshCoverPanel() {
        val value = FoldCoverColumns.isCover(context, display)
        if (coverPanel == value) return
        coverPanel = value
        // Posted so the span update runs after the current display or layout callback returns.
        post { updateSpanCountFromPrefs() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Listeners are registered only while attached and are removed again in
        // onDetachedFromWindow.
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener)
        if (samsungFold) {
            displayManager?.registerDisplayListener(
                displayListener,
                Handler(Looper.getMainLooper())
            )
        }
        refreshCoverPanel()
        // Also runs right away, because refreshCoverPanel posts an update only when the cover
        // state changed.
        updateSpanCountFromPrefs()
    }

    override fun onDetachedFromWindow() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener)
        if (samsungFold) displayManager?.unregisterDisplayListener(displayListener)
        super.onDetachedFromWindow()
    }

    private fun updateSpanCountFromPrefs() {
        val snapped = getSavedSpanCount()
        // Example: a saved count of 4 with virtual 6 gives a 6-column grid, while the listener is
        // told 4.
        val target = virtualSpans ?: snapped
        (layoutManager as? GridLayoutManager)?.let { grid ->
            if (grid.spanCount != target) {
                grid.spanCount = target
                // Layout is requested only when the count actually changed.
                requestLayout()
            }
            reportSpan(snapped)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A new gesture clears the multi-touch flag and the folder target.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            multiTouchGesture = false
            activeFolder = null
        }
        // A third finger in folder mode drops the target, so that pinch steps no folder.
        if (event.pointerCount > 2 && folderPinch?.enabled?.invoke() == true) {
            activeFolder = null
        }
        // The second finger fixes the folder target: both points must resolve to the same non-null
        // path.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN &&
            event.pointerCount == 2
        ) {
            val pinch = folderPinch?.takeIf { it.enabled() }
            if (pinch != null) {
                val left = pinch.resolve(event.getX(0), event.getY(0))
                val right = pinch.resolve(event.getX(1), event.getY(1))
                activeFolder = left.takeIf { it != null && it == right }
            }
        }
        // Once a second finger lands, cancel the ongoing single-touch handling and keep the gesture for pinching.
        if (!multiTouchGesture && event.pointerCount > 1) {
            multiTouchGesture = true
            // The cancel is a copy of the current event. It is sent through the normal path so
            // children drop their pressed or dragging state, and is then recycled.
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            super.dispatchTouchEvent(cancel)
            cancel.recycle()
            stopScroll()
        }
        // The detector sees every event, including the ones consumed below.
        scaleGesture.onTouchEvent(event)
        if (multiTouchGesture) {
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL) {
                multiTouchGesture = false
            }
            // Every event from the second finger to the end of the gesture is consumed here.
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Returning false while disabled leaves this scale event unhandled.
        if (!isScaleGestureEnabled()) return false
        val layout = layoutManager as? GridLayoutManager ?: return false
        // Consumes the event without stepping while a posted change is still waiting.
        if (spanChangePending) return true
        // Step derived by pinchSteps from the current finger span; a step of 0 changes nothing
        // below.
        val step = pinchSteps.update(detector.currentSpan)
        val pinch = folderPinch?.takeIf { it.enabled() }
        // In folder mode the grid's own columns never change; the step goes to the folder under
        // the fingers.
        if (pinch != null) {
            val path = activeFolder
            if (step != 0 && path != null) pinch.step(path, step)
            return true
        }

        val maxColumns = GridColumnTransition.displayMaximum(settingsTarget, context, maxSpan)
        val type = pinchLayout?.invoke()
        // With a layout callback, GridColumnTransition.next picks both the column count and the
        // layout type; a null result means no change.
        if (type != null) {
            GridColumnTransition.next(type, layout.spanCount, step, maxColumns)?.let {
                setSpan(it.columns) {
                    // The layout type is switched only after the new count is applied in setSpan's
                    // posted work.
                    if (it.layout != type) changePinchLayout?.invoke(it.layout)
                }
            }
            return true
        }

        // With virtual spans the grid count is not the stored one, so steps start from the saved
        // count.
        val current = if (virtualSpans != null) getSavedSpanCount() else layout.spanCount
        // The lower bound is capped at maxColumns because coerceIn throws when its minimum exceeds
        // its maximum. Example: minSpan 2, maxColumns 5, current 5 and step +1 give 5, so nothing
        // is set.
        val target = (current + step).coerceIn(minSpan.coerceAtMost(maxColumns), maxColumns)
        if (target != current) setSpan(target)
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (!isScaleGestureEnabled()) return false
        // Stops any fling so the grid doesn't move while columns change.
        stopScroll()
        pinchSteps.begin(detector.currentSpan)
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // Hands pinchSteps a zero span when the gesture ends.
        pinchSteps.begin(0f)
    }

    /** Tiles glide to their places in the new column count instead of jumping. */
    private fun beginGridColumnTransition() = TransitionManager.beginDelayedTransition(this, ChangeBounds().setDuration(180))

    private fun setSpan(spanCount: Int, after: () -> Unit = {}) {
        // Holds further pinch steps until the posted change below has run.
        spanChangePending = true
        post {
            spanChangePending = false
            val grid = layoutManager as? GridLayoutManager ?: return@post
            beginGridColumnTransition()
            // Reported before the comparison, so the listener hears the requested count even when
            // the grid already shows it.
            reportSpan(spanCount)
            val current = if (virtualSpans != null) getSavedSpanCount() else grid.spanCount
            if (spanCount != current) {
                // A virtual override still decides what is displayed; spanCount is only what gets
                // stored.
                grid.spanCount = virtualSpans ?: spanCount
                val album = splitAlbumSide()
                // Stored to the split-pane album side when there is one; otherwise it goes to the
                // landscape or portrait preference chosen by shouldUseLandscapeColumns.
                when {
                    album != null -> SplitPaneSettings.columns(context, album, spanCount)
                    shouldUseLandscapeColumns() ->
                        SettingsSharedPrefs.setLandscapeSpanCount(
                            settingsTarget,
                            spanCount,
                            context
                        )
                    else ->
                        SettingsSharedPrefs.setPortraitSpanCount(
                            settingsTarget,
                            spanCount,
                            context
                        )
                }
            }
            // Runs even when the count didn't change.
            after()
        }
    }

    private fun splitAlbumSide() = SplitPaneSettings.browseSide(this, settingsTarget)

    private fun getSavedSpanCount(): Int {
        // In split-pane browse mode the stored split columns decide, unless forcedSpan is set.
        splitAlbumSide()?.let { side ->
            val columns = SplitPaneSettings.columns(context, side)
            return forcedSpan ?: GalleryColumnDefaults.splitPane(columns)
        }
        val landscape = shouldUseLandscapeColumns()
        val base = if (landscape) {
            SettingsSharedPrefs.getLandscapeSpanCount(settingsTarget, context)
        } else {
            SettingsSharedPrefs.getPortraitSpanCount(settingsTarget, context)
        }.coerceAtMost(8)
        // effectiveColumns receives the multi-window state, the cover-display state, the
        // independent count for the current orientation, and forcedSpan.
        return WindowLayoutUtil.effectiveColumns(
            base,
            WindowLayoutUtil.isMultiWindow(context),
            WindowLayoutUtil.multiWindowLandscape(context),
            FoldCoverColumns.isCover(context, display),
            independentColumns?.let { if (landscape) it.second else it.first },
            forcedSpan
        )
    }

    private fun shouldUseLandscapeColumns(): Boolean {
        // Inside a viewer browser host, orientation is judged by that host's width and height
        // rather than by the window.
        var parentView = parent as? View
        while (parentView != null) {
            if (parentView.id == R.id.viewerBrowserHost ||
                parentView.id == R.id.viewerLeftBrowserHost) {
                return WindowLayoutUtil.useLandscapeColumns(
                    parentView.width,
                    parentView.height,
                    WindowLayoutUtil.shouldUseLandscapeColumns(context)
                )
            }
            parentView = parentView.parent as? View
        }
        // Outside such a host, multi-window mode uses its own landscape test.
        return if (WindowLayoutUtil.isMultiWindow(context)) {
            WindowLayoutUtil.multiWindowLandscape(context)
        } else {
            WindowLayoutUtil.shouldUseLandscapeColumns(context)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Skips the update when the size is unchanged; otherwise the update is posted so it runs
        // after this callback.
        if (w == oldw && h == oldh) return
        post {
            refreshCoverPanel()
            updateSpanCountFromPrefs()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Posted so the update reads display and size state after the configuration change has
        // been handled.
        post {
            refreshCoverPanel()
            updateSpanCountFromPrefs()
        }
    }

    private fun isScaleGestureEnabled(): Boolean {
        // With independent columns set, pinching stays on only in folder mode.
        if (independentColumns != null && folderPinch?.enabled?.invoke() != true) return false
        val folder = folderPinch?.enabled?.invoke() == true
        // Outside folder mode, a forced span locks the count.
        if (!folder && forcedSpan != null) return false
        // In folder mode, a pinch needs a folder under both fingers.
        if (folder && activeFolder == null) return false
        // Example: 2 and 6 enable pinching; 3 and 3, or a maximum of 9, do not.
        return minSpan > 0 && maxSpan > 0 && minSpan < maxSpan && maxSpan <= 8
    }

    fun enableScaleGesture(minSpan: Int, maxSpan: Int, spanListener: SpanListener? = null) {
        this.minSpan = minSpan
        this.maxSpan = maxSpan
        this.spanListener = spanListener
        // Cleared so the listener gets the current count right away, even if it matches the last
        // report.
        reportedSpan = null
        reportSpan(getSavedSpanCount())
    }
}

/** Wraps this view in a row with buttons that step the picker's column count down or up. */
fun View.showPickerColumnControls(onStep: (Int) -> Unit) {
    // Nothing happens for a view without a ViewGroup parent.
    val parent = parent as? ViewGroup ?: return
    // A view already wrapped by this function is left as it is, so repeated calls add no extra
    // buttons.
    if (parent.tag == "picker.column.controls") return
    // Position and layout params are captured before removal so the wrapper takes the view's old
    // slot.
    val index = parent.indexOfChild(this)
    val originalParams = layoutParams
    parent.removeView(this)
    val controls = LinearLayout(context).apply {
        tag = "picker.column.controls"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(this@showPickerColumnControls, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    val side = (40 * resources.displayMetrics.density).toInt()
    // The minus button comes first, then plus; each click passes -1 or +1 to onStep.
    listOf("\u2212" to -1, "+" to 1).forEach { (label, delta) ->
        controls.addView(AppCompatTextView(context).apply {
            text = label
            textSize = 24f
            gravity = Gravity.CENTER
            contentDescription = if (delta < 0) "Fewer columns; Line after one column" else "More columns"
            isFocusable = true
            val padding = TypedValue()
            // Resolves the borderless selectable background so the buttons show touch feedback.
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless,
                padding,
                true,
            )
            setBackgroundResource(padding.resourceId)
            setOnClickListener { onStep(delta) }
        }, LinearLayout.LayoutParams(side, side))
    }
    // The old params object is reused for the wrapper, with its width changed so it wraps the view
    // and the buttons.
    originalParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    parent.addView(controls, index, originalParams)
}
