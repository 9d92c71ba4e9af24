/*
 * Replaces the library RecyclerView with a Compose browse grid inside a SharedAndroidBrowseHost,
 * and wires that grid to swipe-to-refresh, the fast scroller and, optionally, the header column
 * controls. The LibraryAdapter can be shown alone or behind an AlbumAdapter section. Whenever the
 * host width changes, updateGeometry derives a column count and pushes it into the adapters.
 * Pinches and header buttons go through stepColumns, which saves a new column count or layout and
 * then asks the grid to refresh its geometry. The host and the grid refer to each other through a
 * lateinit variable and lambdas, so those lambdas must not run before grid is assigned.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.obvoto.shared.gestures.BrowseColumnTransition
import kotlinx.coroutines.CoroutineScope

/** Installs a shared Compose browser behind the Android Host controller. */
internal fun installSharedMediaCollection(
    binding: LayoutLibraryBinding,
    adapter: LibraryAdapter,
    scope: CoroutineScope,
    target: SettingsSortTarget,
    loopKey: String?,
    viewTag: String,
    passes: Int,
    firstIndex: Int,
    firstOffset: Int,
    onScroll: () -> Unit,
    onRowsChanged: () -> Unit,
    interactionEnabled: () -> Boolean,
    layout: () -> LibraryViewType =
        { SettingsSharedPrefs.getLibraryViewType(target, binding.root.context) },
    saveLayout: (LibraryViewType) -> Unit = {
        SettingsSharedPrefs.setLibraryViewType(target, it, binding.root.context)
    },
    prefix: AlbumAdapter? = null,
    showHeaderColumnControls: Boolean = false,
): SharedAndroidBrowseCollection {
    val context = binding.root.context
    // The RecyclerView is taken out so that the host can be added to swipeRefresh in its place
    // further down.
    binding.swipeRefresh.removeView(binding.recyclerView)
    SharedHeaderMediaCounts.install(binding.root)

    lateinit var grid: SharedAndroidBrowseCollection
    // The host gets a lambda rather than the grid itself because the grid is built only on the
    // next line. Reading the lateinit value before that assignment would throw.
    val host = SharedAndroidBrowseHost(context, { grid }, interactionEnabled)
    grid = SharedAndroidBrowseCollection(
        host = host,
        adapter = prefix?.let { AndroidBrowseSections(it, adapter) } ?: adapter,
        scope = scope,
        initialPasses = passes,
        firstIndex = firstIndex,
        firstOffset = firstOffset,
        onFirstVisible = onScroll,
        onRowsChanged = onRowsChanged,
        onWidthChanged = { width ->
            updateGeometry(layout, binding, target, prefix, adapter, context, width)
        },
        folderAt = { target.name },
        onPinch = { _, width ->
            stepColumns(interactionEnabled, layout, host, adapter, binding, target, saveLayout, { grid }, context, width)
        },
        loopKey = loopKey,
        columns = { adapter.displayColumns },
        virtualSpans = false,
        closeRows = { prefix?.detachCollection(); adapter.detachCollection() },
        interactionEnabled = interactionEnabled,
        highlightThumbnail = true,
    )
    // The adapters are attached only after grid exists. The prefix receives a callback that
    // scrolls the grid to the index it passes.
    adapter.attachCollection(host)
    prefix?.attachCollection { index -> grid.scrollTo(index) }

    val content = ComposeView(context).apply {
        tag = viewTag
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            Box(
                Modifier
                    .fillMaxSize()
                    .nestedScroll(rememberNestedScrollInteropConnection()),
            ) { grid.Content() }
        }
    }
    // -1 is MATCH_PARENT, so both the Compose view and the host fill their parents.
    host.addView(content, FrameLayout.LayoutParams(-1, -1))
    binding.swipeRefresh.addView(host, ViewGroup.LayoutParams(-1, -1))
    // Pull-to-refresh can start only when the grid cannot scroll backward, which means it is at
    // its top.
    binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> grid.state.canScrollBackward }
    binding.mediaFastScroll.bindToShared(
        binding.appBar,
        {
            // The fast scroller is active only while interaction is enabled and the content can
            // scroll in at least one direction.
            interactionEnabled() &&
                (grid.state.canScrollBackward || grid.state.canScrollForward)
        },
        { grid.scrollFraction() },
        { grid.scrollToFraction(it) },
    )
    if (showHeaderColumnControls) {
        // The controls treat a maximum of exactly 10 columns as the expanded state. In LIST layout
        // they are given -1 instead of the adapter span.
        installExpandedMediaColumnControls(
            binding.appBar,
            binding.collapsingToolbar,
            { maximumColumns(context, binding, target, host.width) == 10 },
            { if (layout() == LibraryViewType.LIST) -1 else adapter.span },
            interactionEnabled,
        ) { direction ->
            stepColumns(
                interactionEnabled,
                layout,
                host,
                adapter,
                binding,
                target,
                saveLayout,
                { grid },
                context,
                direction,
            )
        }
    }
    // The first geometry pass runs after the adapters, views and callbacks are all attached, so
    // the initial columns use the real host.
    grid.refreshGeometry()
    return grid
}

/** Split browsing owns its route-width grid; otherwise resolve the live surface orientation here. */
private fun landscapeColumns(context: Context, binding: LayoutLibraryBinding): Boolean {
    val base = WindowLayoutUtil.shouldUseLandscapeColumns(context)
    // Ancestors are walked upward, and the first viewer browser host found decides orientation
    // from its own width and height. If there is none, multi-window mode uses its own check, and
    // any other case keeps the base value.
    var parent = binding.root.parent
    while (parent is View) {
        if (parent.id == R.id.viewerBrowserHost || parent.id == R.id.viewerLeftBrowserHost) {
            return WindowLayoutUtil.useLandscapeColumns(parent.width, parent.height, base)
        }
        parent = parent.parent
    }
    return if (WindowLayoutUtil.isMultiWindow(context)) WindowLayoutUtil.multiWindowLandscape(context)
    else base
}

private fun maximumColumns(
    context: Context,
    binding: LayoutLibraryBinding,
    target: SettingsSortTarget,
    width: Int,
): Int {
    // Pixels become dp, so 1080 px at density 2.75 gives 392 dp. A width of 0 (not yet laid out)
    // falls back to the configuration's screenWidthDp.
    val widthDp = if (width > 0) (width / context.resources.displayMetrics.density).toInt()
    else context.resources.configuration.screenWidthDp
    // When a split-pane browse side exists, the base maximum is 8 whatever the width is.
    val base = if (SplitPaneSettings.browseSide(binding.root, target) != null) 8
    else GridColumnTransition.maximum(target, widthDp)
    return GridColumnTransition.displayMaximum(target, context, base)
}

private fun updateGeometry(
    layout: () -> LibraryViewType,
    binding: LayoutLibraryBinding,
    target: SettingsSortTarget,
    adapter: AlbumAdapter?,
    main: LibraryAdapter,
    context: Context,
    width: Int,
) {
    val mode = layout()
    // The configured count is looked up with the live orientation flag, then limited by the mode
    // and the width-derived maximum.
    val configured = SplitPaneSettings.browseColumns(binding.root, target, landscapeColumns(context, binding))
    val columns = BrowseColumnTransition.visibleColumns(
        mode,
        configured,
        maximumColumns(context, binding, target, width),
    )
    // Both adapters get the same width and columns, so album rows and library rows share one grid
    // geometry.
    adapter?.updateCollectionGeometry(width, columns)
    main.updateCollectionGeometry(width, columns)
}

private fun stepColumns(
    interactionEnabled: () -> Boolean,
    layout: () -> LibraryViewType,
    host: SharedAndroidBrowseHost,
    adapter: LibraryAdapter,
    binding: LayoutLibraryBinding,
    target: SettingsSortTarget,
    saveLayout: (LibraryViewType) -> Unit,
    collection: () -> SharedAndroidBrowseCollection,
    context: Context,
    direction: Int,
) {
    if (!interactionEnabled()) return
    val mode = layout()
    // Collapsing a wider live width is limited by the currently visible grid.
    val maximum = maximumColumns(context, binding, target, host.width)
    // The current span is clamped first, so a span of 6 under a maximum of 4 steps from 4. A null
    // result means no step is possible, and then nothing is saved or refreshed.
    val change = GridColumnTransition.next(
        mode,
        adapter.span.coerceAtMost(maximum),
        direction,
        maximum,
    ) ?: return
    // The new count is saved together with the current landscape flag.
    SplitPaneSettings.saveBrowseColumns(binding.root, target, landscapeColumns(context, binding), change.columns)
    // The layout is written only when the step switches it, for example between grid and LIST.
    if (mode != change.layout) saveLayout(change.layout)
    collection().refreshGeometry()
}
