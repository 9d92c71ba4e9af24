/*
 * Shows the items of an inflated menu as a Compose bottom navigation strip and keeps which tab is
 * selected in the menu's own checked state. A tap in the strip goes to select, which asks the
 * reselect or select listener and then has checkTab mark the item checked. Every menu change bumps
 * revision, and the composition reads revision, so the strip redraws. Tab order comes from
 * NavigationCustomization or from menu order and can be reset with restoreTabOrder. Badge,
 * progress and profile-colour fields are Compose state that callers set from outside. Profile and
 * library tabs get their own single and double tap handling.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.NavigationCustomization
import app.obvoto.shared.controls.BottomNavigationEntry
import app.obvoto.shared.controls.BottomNavigationStrip
import app.obvoto.shared.controls.NavigationActivityIcon
import app.obvoto.shared.controls.ProfileShortcutTap
import app.obvoto.shared.controls.syncNavigationActivityPhase
import com.google.android.material.color.MaterialColors

/**
 * Bottom navigation drawn with Compose from an inflated menu. Menu inflation remains in this view;
 * the listener and selection API follows [com.google.android.material.bottomnavigation.BottomNavigationView].
 */
class GalleryBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val menuResource: Int = R.menu.bottom_nav_menu,
    private val navigationHeight: Int = 76,
    private val navigationIconSize: Int = 24,
    private val surfaceAlpha: Float = 1f,
    private val useCustomizedOrder: Boolean = true,
) : FrameLayout(context, attrs) {

    /**
     * Counter that the composition reads to redraw after any change to menu items (checked,
     * enabled, visible, title), and the key for cached icon bitmaps. Only the menuBuilder override
     * below increments it.
     */
    internal var revision by mutableIntStateOf(0)
        private set

    private val menuBuilder: MenuBuilder = object : MenuBuilder(context) {
        // Calls super first, so the menu's own dispatch finishes before the redraw is triggered.
        // This also fires during inflation in init.
        override fun onItemsChanged(structureChanged: Boolean) {
            super.onItemsChanged(structureChanged)
            revision += 1
        }
    }

    /**
     * A null selectedListener means every selection is accepted (see select). A null
     * reselectedListener means a tap on the checked tab falls through to selectedListener again.
     */
    private var selectedListener: ((MenuItem) -> Boolean)? = null
    private var reselectedListener: ((MenuItem) -> Unit)? = null
    /**
     * Held in Compose state, so setting it after first composition adds or removes the strip's
     * long-press customize handler. The plain callbacks below are read only at tap time and need
     * no redraw.
     */
    var onCustomizeLongPress: (() -> Unit)? by mutableStateOf(null)
    var onProfileTap: (() -> Unit)? = null
    var onProfileDoubleTap: (() -> Unit)? = null
    var onLibraryDoubleTap: (() -> Unit)? = null
    var onMusicDoubleTap: (() -> Unit)? = null
    var beforeTabsReordered: (() -> Unit)? = null
    var afterTabsReordered: (() -> Unit)? = null
    var profileColor: Int? by mutableStateOf(null)

    /**
     * Any value above zero shows a dot on the recycle bin tab.
     */
    var recycleCount by mutableIntStateOf(0)

    var duplicateScanAnimating by mutableStateOf(false)

    var organizerAnimating by mutableStateOf(false)

    /**
     * The State object itself goes to NavigationActivityIcon for both the organizer and duplicate
     * tabs, so both show the same progress value. The delegated var lets callers write a plain
     * Float.
     */
    private val duplicateScanProgressState = mutableFloatStateOf(0f)
    var duplicateScanProgress by duplicateScanProgressState

    var duplicateHasUpdates by mutableStateOf(false)

    /**
     * Progress shows only on the tab whose id matches and only while that tab is selected. Null
     * shows it nowhere.
     */
    var loadingItemId: Int? by mutableStateOf(null)
    private val loadingProgressState = mutableFloatStateOf(0f)
    var loadingProgress by loadingProgressState

    /**
     * Item ids in display order. Ids missing from the menu are dropped, and menu items missing
     * from this list are never drawn.
     */
    private var order by mutableStateOf(emptyList<Int>())

    /**
     * Uptime in milliseconds of the last single library tap, or 0 when none is pending. Taps on
     * other tabs reset it, so library, other tab, library is not a double tap.
     */
    private var libraryTapAt = 0L

    /**
     * Exposes the builder directly. Edits made through it trigger onItemsChanged and so a redraw.
     */
    val menu: Menu get() = menuBuilder

    init {
        SupportMenuInflater(context).inflate(menuResource, menuBuilder)
        // Makes group 0 checkable and exclusive, so checking one item unchecks the others.
        // selectedItemId depends on at most one item being checked.
        menuBuilder.setGroupCheckable(0, true, true)
        // Menu-driven item actions take the same select path as strip taps, so the listeners run
        // for both.
        menuBuilder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuModeChange(menu: MenuBuilder) = Unit
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                select(item.itemId)
                return true
            }
        })
        // Without customization, order follows the menu's inflation order.
        order = if (useCustomizedOrder) NavigationCustomization.initial(context).order
        else (0 until menuBuilder.size()).map { menuBuilder.getItem(it).itemId }

        // Only used to resolve the text appearance into colour, size and typeface. It is never
        // added to the view tree.
        val appearance = TextView(context).apply {
            setTextAppearance(R.style.TextSizeBottomNavigationView)
        }
        addView(
            ComposeView(context).apply {
                // The composition survives detach and reattach and is disposed only when the view
                // tree's lifecycle owner is destroyed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // Reading revision here subscribes this whole content block to menu changes.
                    @Suppress("UNUSED_VARIABLE")
                    val invalidateOnMenuChanges = revision
                    val scope = rememberCoroutineScope()
                    // Rebuilt only when the coroutine scope changes. The effect below cancels any
                    // pending profile tap when it leaves composition.
                    val profileTap = remember(scope) {
                        ProfileShortcutTap(
                            scope = scope,
                            onSwitch = { onProfileTap?.invoke() },
                            onEdit = { onProfileDoubleTap?.invoke() },
                        )
                    }
                    DisposableEffect(profileTap) { onDispose { profileTap.cancel() } }

                    val items = order.mapNotNull(menuBuilder::findItem).filter(MenuItem::isVisible)
                    val hasSyncShortcut = items.any { it.itemId == R.id.deviceSyncFragment }
                    // SyncActivity.active is collected only while a sync tab is visible. Otherwise
                    // the sync indicator gets null.
                    val syncProgress = if (!hasSyncShortcut) {
                        null
                    } else {
                        syncNavigationActivityPhase(SyncActivity.active.collectAsState().value)
                    }
                    // Entries carry the item id as a string. onClick, icon and indicator parse it
                    // back with toInt. The content description falls back to the title.
                    val entries = items.map { item ->
                        BottomNavigationEntry(
                            item.itemId.toString(),
                            item.title.toString(),
                            item.isChecked,
                            item.isEnabled,
                            item.contentDescription?.toString() ?: item.title.toString(),
                        )
                    }
                    // Theme colours are read again on each recomposition, so a theme change shows
                    // up after the next redraw.
                    val primary = Color(appearance.currentTextColor)
                    val selectedContent = Color(MaterialColors.getColor(this@GalleryBottomNavigationView, R.attr.colorPrimary))
                    val canvas = Color(MaterialColors.getColor(this@GalleryBottomNavigationView, R.attr.colorSurface))
                    val unselectedContent = Color(MaterialColors.getColor(this@GalleryBottomNavigationView, R.attr.colorSurfaceVariant))
                    val density = LocalDensity.current
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The progress header is drawn only when this view has the nav_view id.
                        // The music double tap below has the same condition.
                        if (this@GalleryBottomNavigationView.id == R.id.nav_view) {
                            SharedAndroidTheme(this@GalleryBottomNavigationView) { GalleryBottomNavigationViewProgress() }
                        }
                        BottomNavigationStrip(
                            entries = entries,
                            onClick = remember(this@GalleryBottomNavigationView, profileTap) {
                                { id: String ->
                                    val itemId = id.toInt()
                                    // Example with a 300 ms timeout: library taps at 1000 and 1200
                                    // ms. The first selects the tab and stores 1000. The second is
                                    // 200 ms later, so it clears the stamp and calls
                                    // onLibraryDoubleTap without selecting again. A third tap at
                                    // 1400 starts a new single tap.
                                    when (itemId) {
                                        // The profile tab never calls select. ProfileShortcutTap
                                        // decides between onSwitch (single) and onEdit (double).
                                        R.id.bottomProfiles -> {
                                            libraryTapAt = 0L
                                            profileTap.tap()
                                        }
                                        R.id.libraryFragment -> {
                                            profileTap.cancel()
                                            val now = SystemClock.uptimeMillis()
                                            if (libraryTapAt != 0L && now - libraryTapAt < ViewConfiguration.getDoubleTapTimeout()) {
                                                libraryTapAt = 0L
                                                onLibraryDoubleTap?.invoke()
                                            } else {
                                                libraryTapAt = now
                                                select(itemId)
                                            }
                                        }
                                        else -> {
                                            profileTap.cancel()
                                            libraryTapAt = 0L
                                            select(itemId)
                                        }
                                    }
                                }
                            },
                            onCustomize = onCustomizeLongPress?.let { customize ->
                                remember(this@apply, customize) {
                                    {
                                        // Haptic feedback is performed on the ComposeView before
                                        // the customize callback runs.
                                        this@apply.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                        customize()
                                    }
                                }
                            },
                            icon = { entry ->
                                val itemId = entry.id.toInt()
                                menuBuilder.findItem(itemId)?.icon?.let { drawable ->
                                    val iconRevision = revision
                                    // Cached per drawable and revision. mutate keeps the tint and
                                    // state changes off other users of the same drawable. Clearing
                                    // the tint and forcing only the enabled state makes the bitmap
                                    // ignore checked-state selectors, leaving colour to the
                                    // ColorFilter. The 96x96 px bitmap is scaled to
                                    // navigationIconSize dp.
                                    val icon = remember(drawable, iconRevision) {
                                        drawable.mutate()
                                        DrawableCompat.setTintList(drawable, null)
                                        drawable.state = intArrayOf(android.R.attr.state_enabled)
                                        drawable.toBitmap(96, 96).asImageBitmap()
                                    }
                                    // The profile icon stays untinted while profileColor is null.
                                    // Otherwise the profile tab uses profileColor, the recycle bin
                                    // a fixed red, and every other tab the text colour.
                                    Image(
                                        bitmap = icon,
                                        contentDescription = null,
                                        modifier = Modifier.size(navigationIconSize.dp),
                                        colorFilter = if (itemId == R.id.bottomProfiles && profileColor == null) null else {
                                            ColorFilter.tint(
                                                when (itemId) {
                                                    // Reached only when profileColor is non-null,
                                                    // because the null case returns no filter above.
                                                    R.id.bottomProfiles -> Color(profileColor!!)
                                                    R.id.recycleBinNavItem -> Color(0xFFE53935)
                                                    else -> primary
                                                },
                                            )
                                        },
                                    )
                                }
                            },
                            textStyle = TextStyle(
                                color = primary,
                                fontSize = with(density) { appearance.textSize.toSp() },
                                fontFamily = FontFamily(appearance.typeface),
                            ),
                            background = canvas.copy(alpha = surfaceAlpha),
                            selectedBackground = Color.Transparent,
                            height = navigationHeight.dp,
                            doubleTapEntryId = R.id.musicAlbumsFragment.toString(),
                            onDoubleTap = if (this@GalleryBottomNavigationView.id == R.id.nav_view) {
                                remember(this@GalleryBottomNavigationView) { { onMusicDoubleTap?.invoke() } }
                            } else {
                                null
                            },
                            indicator = { entry, indicator ->
                                val itemId = entry.id.toInt()
                                val syncState = when (itemId) {
                                    R.id.deviceSyncFragment -> syncProgress
                                    R.id.autoOrganizeFragment -> if (organizerAnimating) duplicateScanProgressState else null
                                    R.id.duplicateActivityFragment -> if (duplicateScanAnimating) duplicateScanProgressState else null
                                    else -> null
                                }
                                NavigationActivityIcon(
                                    selected = entry.selected,
                                    syncProgress = syncState,
                                    actionProgress = loadingItemId?.takeIf { it == itemId && entry.selected }?.let { loadingProgressState },
                                    showDot = (itemId == R.id.recycleBinNavItem && recycleCount > 0) ||
                                        (itemId == R.id.duplicateActivityFragment && duplicateHasUpdates),
                                    selectedContent = selectedContent,
                                    unselectedContent = unselectedContent,
                                    actionContent = Color(ContextCompat.getColor(context, R.color.status_recycle_busy)),
                                    icon = indicator,
                                )
                            },
                        )
                    }
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
    }

    fun setOnItemSelectedListener(listener: (MenuItem) -> Boolean) {
        selectedListener = listener
    }

    fun setOnItemReselectedListener(listener: (MenuItem) -> Unit) {
        reselectedListener = listener
    }

    /**
     * Returns 0 when no item is checked. Assigning goes through select, so listeners can refuse
     * the change.
     */
    var selectedItemId: Int
        get() = (0 until menuBuilder.size())
            .map(menuBuilder::getItem)
            .firstOrNull(MenuItem::isChecked)
            ?.itemId
            ?: 0
        set(value) = select(value)

    /**
     * Checks the item without calling any listener and does nothing for unknown or already checked
     * ids. Pausing dispatch combines these edits into one onItemsChanged call (one revision bump)
     * when dispatch resumes. The finally block resumes it even if a setter throws.
     */
    fun checkTab(itemId: Int) {
        val item = menu.findItem(itemId) ?: return
        if (item.isChecked) return
        menuBuilder.stopDispatchingItemsChanged()
        try {
            menu.setGroupCheckable(0, true, true)
            item.isCheckable = true
            item.isChecked = true
        } finally {
            menuBuilder.startDispatchingItemsChanged()
        }
    }

    /**
     * Does nothing when customization is off or the stored order already matches. Otherwise the
     * before and after callbacks bracket the order change.
     */
    fun restoreTabOrder() {
        if (!useCustomizedOrder) return
        val restored = NavigationCustomization.initial(context).order
        if (order == restored) return
        beforeTabsReordered?.invoke()
        order = restored
        afterTabsReordered?.invoke()
    }

    /**
     * Unknown or disabled ids are ignored. A tap on the checked tab goes only to
     * reselectedListener when one is set, with no call to selectedListener and no re-check.
     */
    private fun select(itemId: Int) {
        val item = menu.findItem(itemId) ?: return
        if (!item.isEnabled) return
        if (item.isChecked && reselectedListener != null) return reselectedListener!!.invoke(item)
        // A false return from selectedListener leaves the checked tab unchanged.
        val accepted = selectedListener?.invoke(item) ?: true
        if (accepted) checkTab(itemId)
    }
}
