/*
 * Builds a split screen in which the left pane holds the existing viewer, a left browser that can
 * cover it and a tab bar, and the right pane hosts a browser with its own tab bar. A divider sits
 * between the panes, and all three go into a ViewerSplitHost that becomes the activity's content
 * view. The right pane's size fraction is persisted in "viewer_panel_sizes", while the stacked
 * orientation comes from saved state or SplitPaneSettings. setVisible lazily creates the right
 * NavHostFragment and then switches its lifecycle cap between RESUMED and STARTED. openMedia sends
 * items to the left viewer when the source view lies inside the left browser host, and otherwise
 * writes them to ViewerPaneState and navigates the right pane to the media viewer. save writes the
 * bundle keys that the constructor and restoreSplit read back.
 */
package app.iso.gk.ui.viewer

import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.fragment.NavHostFragment
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.obvoto.shared.screens.ViewerSplitControls
import app.obvoto.shared.screens.ViewerSplitDivider
import app.obvoto.shared.screens.ViewerSplitGeometry
import app.obvoto.shared.screens.ViewerSplitSettingAction
import app.obvoto.shared.screens.ViewerSplitSettingsActions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors

/**
 * When the activity is a ViewerPaneHost, fragments under the left browser container read and write
 * the left list, and all other fragments use the right list. Outside such a host, App.mediaItems
 * is used for both.
 */
var Fragment.browserMediaItems: List<MediaItemObj>
    get() = (activity as? ViewerPaneHost)?.let { host ->
        if (inLeftBrowser()) {
            host.leftBrowserMediaItems
        } else {
            host.browserMediaItems
        }
    } ?: App.mediaItems
    set(value) {
        (activity as? ViewerPaneHost)
            ?.apply {
                if (inLeftBrowser()) {
                    leftBrowserMediaItems = value
                } else {
                    browserMediaItems = value
                }
            }
            ?: run { App.mediaItems = value }
    }

/**
 * A fragment added to a container takes that container's id, so walking up the parentFragment
 * chain finds the left NavHostFragment from any nested fragment.
 */
private fun Fragment.inLeftBrowser(): Boolean {
    var current: Fragment? = this
    while (current != null) {
        if (current.id == R.id.viewerLeftBrowserHost) return true
        current = current.parentFragment
    }
    return false
}

/**
 * A second media surface shown beside the active viewer, with its own browser
 * navigation. The left pane can also switch between the viewer and a browser.
 */
internal class ViewerBrowserPanel(
    private val activity: AppCompatActivity,
    private val viewer: View,
    savedState: Bundle?,
    private val onShown: () -> Unit,
    private val currentLeftMedia: () -> MediaItemObj?,
    private val onLeftMedia: (List<MediaItemObj>, Int) -> Unit,
    private val onLeftBrowse: () -> Unit,
    private val onVisibilityChanged: () -> Unit,
    private val leftMediaQueue: () -> List<MediaItemObj> = { emptyList() },
) {
    // Stacks the viewer, the left browser and the left tabs in one frame.
    private val left = FrameLayout(activity)
    // The only header in the left browser is a button that finishes the activity, and there is no
    // footer.
    private val leftBrowser = ViewerBrowserHost(activity, Button(activity).apply {
        text = "✕  Close viewer"
        contentDescription = "Close split view"
        setOnClickListener { activity.finish() }
    }).apply { visibility = View.GONE }
    private val leftTabs = paneTabs().apply {
        visibility = View.GONE
        // Both selecting and reselecting a tab route through showLeftAlbums. That method pops back
        // to the tab's destination when one is already on the stack.
        setOnItemSelectedListener { showLeftAlbums(it.itemId); true }
        setOnItemReselectedListener { showLeftAlbums(it.itemId) }
    }
    private val tabs = paneTabs()
    // The tab bar is the footer here, so the host sizes the browser content above it.
    private val right = ViewerBrowserHost(activity, null, tabs).apply {
        visibility = View.GONE
    }
    private val panelPrefs = activity.getSharedPreferences(
        "viewer_panel_sizes",
        android.content.Context.MODE_PRIVATE,
    )
    // Held as Compose state so that the divider composition, which reads it, recomposes on change.
    // The value is bounded on load and defaults to an even split.
    private var rightFraction by mutableFloatStateOf(
        ViewerSplitGeometry.boundedFraction(panelPrefs.getFloat("split", 0.5f)),
    )
    // A saved-instance value takes precedence over the stored setting, so recreation keeps an
    // orientation toggled from the controls popup.
    private var stacked = savedState?.getBoolean("viewer.stacked")
        ?: SplitPaneSettings.stacked(activity)
    private val divider: FrameLayout = FrameLayout(activity).apply { visibility = View.GONE }
    // Each pane lambda inflates its browser container into its host before returning the pane
    // view, and installContent allows that only once per host.
    private val row = ViewerSplitHost(
        activity,
        {
            installBrowserContainer(R.layout.viewer_left_browser_container, leftBrowser)
            left
        },
        divider,
        ::showSplitSettings,
        {
            installBrowserContainer(R.layout.viewer_right_browser_container, right)
            right
        },
    ).apply { fitsSystemWindows = true }

    // Both tab bars are built identically. The 64dp minimum height matches the left tab height and
    // the bottom margins set in setVisible.
    private fun paneTabs() = GalleryBottomNavigationView(
        activity,
        null,
        R.menu.viewer_browser_tabs,
        64,
        20,
        0.09411765f,
        false,
    ).apply { minimumHeight = dp(64) }
    // Created lazily, and reused through the fragment tag after the activity is recreated.
    private var navHost: NavHostFragment? = null
    private var leftNavHost: NavHostFragment? = null
    private var controls: PopupWindow? = null
    // Starts disabled and is enabled only while the split is shown. Back pops the visible
    // browser's stack first, then hides the left browser, or closes the split when the right stack
    // is at its root.
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (leftBrowser.visibility == View.VISIBLE) {
                val controller = leftNavHost?.navController
                if (controller?.previousBackStackEntry != null) controller.popBackStack() else hideLeftBrowser()
            } else {
                val controller = navHost?.navController
                if (controller?.previousBackStackEntry != null) controller.popBackStack()
                else setVisible(false)
            }
        }
    }

    init {
        // The viewer and the left browser both fill the frame, and only one of them is visible at
        // a time.
        left.addView(viewer, FrameLayout.LayoutParams(-1, -1))
        left.addView(leftBrowser, FrameLayout.LayoutParams(-1, -1))
        left.addView(leftTabs, FrameLayout.LayoutParams(
            -1,
            dp(64),
            Gravity.BOTTOM,
        ))
        // Configures the host and divider before the row becomes the content view.
        applySplitLayout()
        activity.setContentView(row)
        // Any key under "viewer.split." re-reads the orientation and reapplies both tab menus. The
        // lifecycle observer below references this listener and unregisters it on destroy.
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("viewer.split.") == true) {
                stacked = SplitPaneSettings.stacked(activity)
                applySplitLayout()
                SplitPaneSettings.applyTabs(activity, "left", leftTabs.menu)
                SplitPaneSettings.applyTabs(activity, "right", tabs.menu)
            }
        }
        SplitPaneSettings.applyTabs(activity, "left", leftTabs.menu)
        SplitPaneSettings.applyTabs(activity, "right", tabs.menu)
        SplitPaneSettings.prefs(activity).registerOnSharedPreferenceChangeListener(preferenceListener)
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                controls?.dismiss()
                SplitPaneSettings.prefs(activity).unregisterOnSharedPreferenceChangeListener(preferenceListener)
            }
        })
        activity.onBackPressedDispatcher.addCallback(activity, back)

        // Saved state decides visibility when it exists, and otherwise the launch extra decides.
        // Restoring waits for the first layout and then one more post, so the panes have real
        // sizes.
        if (savedState?.getBoolean(STATE_VISIBLE)
                ?: activity.intent.getBooleanExtra(EXTRA_OPEN_BROWSER, false)
        ) {
            row.doOnLayout { row.post { restoreSplit(savedState) } }
        }
    }

    val isVisible: Boolean
        get() = right.visibility == View.VISIBLE

    // On a fresh launch, a starred split opens only when both the "MediaKey" and
    // "starredSplit.right" extras hold items. After recreation, only the left browser's
    // destination is restored here.
    private fun restoreSplit(savedState: Bundle?) {
        setVisible(true)
        if (savedState == null) {
            val right = IntentCompat.getParcelableExtra(
                activity.intent,
                "starredSplit.right",
                MediaItemObj::class.java,
            )
            val left = IntentCompat.getParcelableExtra(
                activity.intent,
                "MediaKey",
                MediaItemObj::class.java,
            )
            if (left != null && right != null) {
                openStarredSplit(
                    SplitViewBookmarks.Entry(
                        left,
                        right,
                        activity.intent.getFloatExtra("starredSplit.fraction", 0.5f),
                        activity.intent.getBooleanExtra("starredSplit.stacked", false),
                    ),
                )
            }
        }
        if (savedState?.getBoolean("viewer.leftBrowserVisible") == true) {
            showLeftAlbums(savedState.getInt("viewer.leftDestination", R.id.albumsFragment))
        }
    }

    private fun showSplitSettings() {
        val dialog = BottomSheetDialog(activity)
        val ui = GroupedMenuUi(activity)
        ui.proCard {
            dialog.dismiss()
            // The tag check keeps repeated taps from stacking a second pro sheet.
            if (activity.supportFragmentManager.findFragmentByTag("obvoto-pro") == null) {
                ProSheet().show(activity.supportFragmentManager, "obvoto-pro")
            }
        }
        ui.header("Split view settings") { dialog.dismiss() }
        val column = ui.column
        val view = ComposeView(activity)
        view.id = View.generateViewId()
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent {
            SharedAndroidTheme(view) {
                ViewerSplitSettingsActions(stacked) { action ->
                    dialog.dismiss()
                    when (action) {
                        ViewerSplitSettingAction.PanePreferences -> SplitPaneSettings.show(activity)
                        ViewerSplitSettingAction.ToggleLayout -> {
                            // Unlike the toggle in the controls popup, this path also stores the
                            // orientation through SplitPaneSettings.
                            stacked = !stacked
                            SplitPaneSettings.stacked(activity, stacked)
                            applySplitLayout()
                        }
                        ViewerSplitSettingAction.SwapMedia -> swapMedia()
                        ViewerSplitSettingAction.StarredSplits -> showSavedSplits()
                        ViewerSplitSettingAction.CloseSplit -> setVisible(false)
                    }
                }
            }
        }
        column.addView(view, LinearLayout.LayoutParams(-1, -2))
        ui.showExpanded(dialog)
    }

    private fun installBrowserContainer(layout: Int, parent: ViewerBrowserHost) {
        // Inflating with attachToRoot false lets installContent choose the child index.
        val view = activity.layoutInflater.inflate(layout, parent, false)
        parent.installContent(view)
    }

    private fun applySplitLayout() {
        // The popup is anchored to the divider view, which is replaced below.
        controls?.dismiss()
        // The 24dp padding sits on each tab bar's side facing the divider, and only when the panes
        // are side by side.
        leftTabs.setPadding(0, 0, if (stacked) 0 else dp(24), 0)
        tabs.setPadding(if (stacked) 0 else dp(24), 0, 0, 0)
        row.configure(stacked, rightFraction)
        divider.removeAllViews()
        // The rebuilt divider captures this orientation, so its resize callback keeps configuring
        // the row as it was when built.
        val initialStacked = stacked
        val view = ComposeView(activity)
        view.setTag(R.id.keyboardLocalControls, true)
        view.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
        )
        view.setContent {
            val compositionContext = rememberCompositionContext()
            // The divider works in terms of the first pane. For example, a right fraction of 0.3
            // shows as 0.7, and dragging to 0.6 stores 0.4 and persists it.
            ViewerSplitDivider(
                stacked = initialStacked,
                firstFraction = 1f - rightFraction,
                extent = { row.resizableExtent },
                onResize = { value: Float ->
                    rightFraction = 1f - value
                    row.configure(initialStacked, rightFraction)
                    panelPrefs.edit()
                        .putFloat("split", rightFraction)
                        .apply()
                },
                onControls = {
                    showSplitControls(view, compositionContext)
                },
                background = Color(
                    MaterialColors.getColor(view, R.attr.colorSurfaceContainerHighest),
                ),
                foreground = Color(
                    MaterialColors.getColor(view, R.attr.colorOnSurface),
                ),
                glyphSize = 28.sp,
            )
        }
        // The divider is 64dp across its short axis and fills the other axis.
        divider.addView(view, FrameLayout.LayoutParams(
            if (initialStacked) dp(64) else -1,
            if (!initialStacked) dp(64) else -1,
            Gravity.CENTER,
        ))
    }

    // Shows a focusable 48 by 144dp popup next to the divider. It shares the divider's composition
    // context so composition locals carry over.
    private fun showSplitControls(anchor: View, parentComposition: CompositionContext) {
        controls?.dismiss()
        val panelWidth = dp(48)
        val panelHeight = dp(144)
        val content = ComposeView(activity).apply {
            setParentCompositionContext(parentComposition)
            id = View.generateViewId()
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val currentStacked = stacked
                ViewerSplitControls(
                    stacked = currentStacked,
                    onSavedSplits = {
                        controls?.dismiss()
                        showSavedSplits()
                    },
                    onToggleLayout = {
                        stacked = !stacked
                        applySplitLayout()
                    },
                    onSwap = {
                        controls?.dismiss()
                        swapMedia()
                    },
                    compactBackground = Color(ContextCompat.getColor(
                        activity,
                        R.color.media_control_surface,
                    )),
                )
            }
        }
        controls = PopupWindow(
            content,
            panelWidth,
            panelHeight,
            true,
        ).apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            elevation = dp(8).toFloat()
            isOutsideTouchable = true
            // Clears the field only when it still points at this popup, because showing a new
            // popup dismisses the old one after the field has been reassigned.
            setOnDismissListener { if (controls === this) controls = null }
        }
        val controlLocation = IntArray(2)
        anchor.getLocationOnScreen(controlLocation)
        // Placed 52dp left of the anchor's screen position and clamped at 0. For example, an
        // anchor at x=40px with density 1 gives -12, which becomes 0.
        controls?.showAtLocation(
            row,
            Gravity.TOP or Gravity.LEFT,
            (controlLocation[0] - dp(52)).coerceAtLeast(0),
            controlLocation[1],
        )
    }

    fun showSavedSplits(star: ImageView? = null) {
        // Passes saveCurrentSplit as the callback the sheet uses to store the current pair.
        StarredSplitsSheet.show(activity, star, ::saveCurrentSplit)
    }

    private fun starImage(view: View): ImageView? {
        if (view is ImageView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                starImage(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    // Saves only when both panes show media viewers, meaning the left browser is hidden and the
    // right pane is on the media viewer. getOrNull covers an out-of-range right position.
    private fun saveCurrentSplit() {
        val viewerState = ViewModelProvider(activity)[ViewerPaneState::class.java]
        val left = currentLeftMedia()
        val right = viewerState.rightItems.getOrNull(viewerState.rightPosition)
        if (left == null || right == null || leftBrowser.visibility == View.VISIBLE ||
            navHost?.navController?.currentDestination?.id != R.id.paneMediaViewerFragment
        ) {
            Toast.makeText(activity, "Open media in both panels before saving", Toast.LENGTH_SHORT).show()
            return
        }
        SplitViewBookmarks.save(
            activity,
            SplitViewBookmarks.Entry(left, right, rightFraction, stacked),
        )
        Toast.makeText(activity, "Split starred", Toast.LENGTH_SHORT).show()
    }

    // The order matters: showing the split first lets openMedia pass its visibility check. Only
    // the fraction is persisted here, not the orientation. The right item opens with a null
    // source, so it always goes to the right pane.
    fun openStarredSplit(entry: SplitViewBookmarks.Entry): Boolean {
        setVisible(true)
        rightFraction = ViewerSplitGeometry.boundedFraction(entry.fraction)
        stacked = entry.stacked
        applySplitLayout()
        panelPrefs.edit().putFloat("split", rightFraction).apply()
        hideLeftBrowser()
        onLeftMedia(listOf(entry.left), 0)
        return openMedia(listOf(entry.right), 0, null)
    }

    // Uses the same preconditions as saving.
    private fun swapMedia() {
        val viewerState = ViewModelProvider(activity)[ViewerPaneState::class.java]
        val left = currentLeftMedia()
        val right = viewerState.rightItems.getOrNull(viewerState.rightPosition)
        if (left == null || right == null || leftBrowser.visibility == View.VISIBLE ||
            navHost?.navController?.currentDestination?.id != R.id.paneMediaViewerFragment
        ) {
            Toast.makeText(activity, "Open media in both panels before swapping", Toast.LENGTH_SHORT).show()
            return
        }
        // The left queue is read before onLeftMedia replaces it with the right pane's list. The
        // left item goes right with its original queue when it is found by uri and id, and
        // otherwise as a single-item list.
        val queue = leftMediaQueue()
        val position = queue.indexOfFirst { it.uri == left.uri && it.id == left.id }
        onLeftMedia(viewerState.rightItems, viewerState.rightPosition)
        if (position >= 0) openMedia(queue, position, source = null)
        else openMedia(listOf(left), 0, source = null)
    }

    // The bounds are half-open in screen coordinates, so a touch exactly on the right edge falls
    // outside.
    private fun inRightPanel(event: MotionEvent): Boolean {
        val location = IntArray(2)
        right.getLocationOnScreen(location)
        return event.rawX >= location[0] && event.rawX < location[0] + right.width &&
            event.rawY >= location[1] && event.rawY < location[1] + right.height
    }

    fun toggle() = setVisible(!isVisible)

    fun showLeftAlbums(
        destination: Int = R.id.albumsFragment,
    ) {
        // This is a no-op while the split is hidden, because the left tabs are hidden too.
        if (!isVisible) return
        if (leftNavHost == null) {
            leftNavHost = activity.supportFragmentManager
                .findFragmentByTag("viewer.leftBrowser") as? NavHostFragment
                ?: NavHostFragment().also {
                    // commitNow makes the navController usable on the next line.
                    activity.supportFragmentManager.beginTransaction()
                        .add(R.id.viewerLeftBrowserHost, it, "viewer.leftBrowser")
                        .commitNow()
                }
            leftNavHost!!.navController.run {
                // The graph is set only on a controller with no destination, so a restored back
                // stack is kept.
                if (currentDestination == null) {
                    graph = navInflater.inflate(R.navigation.main_navigation).also {
                        it.setStartDestination(R.id.albumsFragment)
                    }
                }
            }
        }
        val controller = leftNavHost!!.navController
        // Nothing happens if the destination is already current. Otherwise the stack is popped
        // back to an existing entry, and a new navigate happens only when no such entry exists.
        if (controller.currentDestination?.id != destination &&
            !controller.popBackStack(destination, false)
        ) {
            controller.navigate(destination)
        }
        viewer.visibility = View.GONE
        leftBrowser.visibility = View.VISIBLE
        // Resumes the left browser only while it is visible. hideLeftBrowser caps it at STARTED
        // again.
        activity.supportFragmentManager.beginTransaction()
            .setMaxLifecycle(leftNavHost!!, Lifecycle.State.RESUMED)
            .commit()
        onLeftBrowse()
        onShown()
    }

    private fun hideLeftBrowser() {
        leftBrowser.visibility = View.GONE
        viewer.visibility = View.VISIBLE
        leftNavHost?.let {
            activity.supportFragmentManager.beginTransaction()
                .setMaxLifecycle(it, Lifecycle.State.STARTED)
                .commit()
        }
    }

    // Walks the view parents, so any view inside the left browser container counts as a left
    // source.
    private fun isLeftSource(source: View?): Boolean {
        var current = source
        while (current != null) {
            if (current.id == R.id.viewerLeftBrowserHost) return true
            current = current.parent as? View
        }
        return false
    }

    private fun setVisible(show: Boolean) {
        // Repeated calls with the same state return early, so hiding never re-runs
        // hideLeftBrowser.
        if (show == isVisible) return
        if (show && navHost == null) {
            val manager = activity.supportFragmentManager
            navHost = manager.findFragmentByTag("viewer.browser") as? NavHostFragment
                ?: NavHostFragment().also {
                    manager.beginTransaction()
                        .add(R.id.viewerBrowserHost, it, "viewer.browser")
                        .commitNow()
                }
            navHost!!.navController.run {
                if (currentDestination == null) {
                    graph = navInflater.inflate(R.navigation.main_navigation).also {
                        it.setStartDestination(R.id.albumsFragment)
                    }
                }
                // Checks the tab whose id matches the destination or one of its parent graphs.
                addOnDestinationChangedListener { _, destination, _ ->
                    destination.hierarchy.firstOrNull { tabs.menu.findItem(it.id) != null }
                        ?.let { tabs.checkTab(it.id) }
                }
                tabs.setOnItemSelectedListener { openRightTab(it.itemId) }
                tabs.setOnItemReselectedListener { openRightTab(it.itemId) }
            }
        }
        navHost?.let {
            activity.supportFragmentManager.beginTransaction()
                .setMaxLifecycle(it, if (show) Lifecycle.State.RESUMED else Lifecycle.State.STARTED)
                .commit()
        }
        if (!show) {
            controls?.dismiss()
            hideLeftBrowser()
        }
        leftTabs.isVisible = show
        for (view in listOf(viewer, leftBrowser)) {
            val params = view.layoutParams as FrameLayout.LayoutParams
            // Lifts the left viewer and browser above the 64dp left tab bar while it is visible.
            params.bottomMargin = if (show) dp(64) else 0
            view.layoutParams = params
        }
        divider.isVisible = show
        right.isVisible = show
        row.setSplitVisible(show)
        back.isEnabled = show
        onVisibilityChanged()
        // onShown fires only when showing. onVisibilityChanged fires on every real change.
        if (show) onShown()
    }

    private fun openRightTab(itemId: Int): Boolean {
        val controller = navHost?.navController ?: return false
        // Follows the same current, pop or navigate order as the left tabs. Returning false when
        // there is no nav host leaves the tab unselected.
        if (controller.currentDestination?.id != itemId && !controller.popBackStack(itemId, false)) {
            controller.navigate(itemId)
        }
        return true
    }

    // Returns false when the split is hidden or the index is out of range.
    fun openMedia(items: List<MediaItemObj>, index: Int, source: View?): Boolean {
        if (!isVisible || index !in items.indices) return false
        if (isLeftSource(source)) {
            hideLeftBrowser()
            // Records whether the source view was tagged as a favorites source before the left
            // viewer gets the items.
            activity.intent.putExtra(
                "viewer.fromFavorites",
                source?.getTag(R.id.viewerFavoritesSource) == true,
            )
            onLeftMedia(items, index)
            return true
        }
        val state = ViewModelProvider(activity)[ViewerPaneState::class.java]
        state.rightItems = items
        state.rightPosition = index
        // Right-pane playback starts from zero and is marked as playing for the newly opened item.
        state.rightPlaybackMs = 0
        state.rightWasPlaying = true
        navHost?.navController?.navigate(R.id.paneMediaViewerFragment)
        return true
    }

    fun onControlsInteraction(event: MotionEvent) {
        // Forwarded only when the right pane's primary fragment is a PaneMediaViewerFragment.
        val fragment = navHost?.childFragmentManager
            ?.primaryNavigationFragment as? PaneMediaViewerFragment
        fragment?.onControlsInteraction(event)
    }

    // Claims the event only when the split is shown, the pointer is inside the right pane and that
    // pane's viewer handles it.
    fun handleFocusedMouseZoom(event: MotionEvent): Boolean {
        if (!isVisible || !inRightPanel(event)) return false
        val fragment = navHost?.childFragmentManager
            ?.primaryNavigationFragment as? PaneMediaViewerFragment
        return fragment?.handleMouseZoom(event) == true
    }

    fun handleMediaScroll(event: MotionEvent): Boolean {
        if (!isVisible || !inRightPanel(event)) return false
        val fragment = navHost?.childFragmentManager
            ?.primaryNavigationFragment as? PaneMediaViewerFragment
        return fragment?.handleMouseWheel(event) == true
    }

    // While the left browser is visible, every event counts, not only those over the right pane.
    fun isBrowserEvent(event: MotionEvent): Boolean =
        isVisible && (inRightPanel(event) || leftBrowser.isVisible)

    // These keys are read back by the stacked initializer, the constructor's visibility check and
    // restoreSplit.
    fun save(out: Bundle) {
        out.putBoolean("viewer.stacked", stacked)
        out.putBoolean(STATE_VISIBLE, isVisible)
        leftNavHost?.navController?.currentDestination?.let {
            out.putInt("viewer.leftDestination", it.id)
        }
        out.putBoolean("viewer.leftBrowserVisible", leftBrowser.isVisible)
    }
    // The result is truncated. For example, 64 at density 2.625 gives 168px.
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_OPEN_BROWSER = "viewer.openBrowser"
        private const val STATE_VISIBLE = "viewer.browserVisible"
        private const val TAG = "viewer.browser"
    }
}
