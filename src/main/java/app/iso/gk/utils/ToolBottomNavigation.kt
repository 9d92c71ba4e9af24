/*
 * Draws the bottom navigation bar for tool screens in Compose, placed over a blank Android View
 * that carries the bar's id and tag. `Strip` gets tab titles and icons from a `PopupMenu` filled
 * from `bottom_nav_menu`. It gets tab order and visibility from `NavigationCustomization` and the
 * active profile from `GalleryProfiles`, and reloads both when the "Settings" preferences change
 * while the view is attached. A tapped tab goes to the profile shortcut handler, a settings
 * callback, the caller's destination callback, the settings sheet, or `ToolNavigation` with
 * `MainActivity` as the fallback. Navigation runs through `beforeNavigate`, which receives the
 * action and decides when to run it.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.BottomBarOrganizationSheet
import app.iso.gk.ui.offcanvas.ProfilesSheet
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.obvoto.shared.controls.BottomNavigationEntry
import app.obvoto.shared.controls.BottomNavigationStrip
import app.obvoto.shared.controls.NavigationActivityIcon
import app.obvoto.shared.controls.ProfileShortcutTap
import app.obvoto.shared.controls.syncNavigationActivityPhase
import com.google.android.material.color.MaterialColors

object ToolBottomNavigation {
    /**
     * Tag given to the blank marker view when the caller passes no `viewTag`.
     */
    private const val DEFAULT_TAG = "obvoto.bottom.toolbar"

    @Composable
    fun Content(
        host: FragmentActivity,
        current: Int,
        shownTabs: Set<Int>? = null,
        settingsAction: (() -> Unit)? = null,
        destinationAction: ((Int) -> Unit)? = null,
        viewTag: String = DEFAULT_TAG,
        beforeNavigate: ((() -> Unit) -> Unit) = { it() },
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The marker view has no content and fills the Box; `factory` sets id and tag once,
            // and `update` sets the tag again on recomposition so a new `viewTag` is applied.
            AndroidView(
                factory = { frameworkContext ->
                    View(frameworkContext).apply {
                        id = R.id.tool_bottom_navigation
                        tag = viewTag
                        // Hidden from accessibility services so screen readers skip the blank
                        // view.
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                },
                modifier = Modifier.matchParentSize(),
                update = { it.tag = viewTag }
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SharedAndroidTheme(LocalView.current) {}
                Strip(host, current, shownTabs, settingsAction, destinationAction, beforeNavigate)
            }
        }
    }

    /**
     * Builds one entry per visible tab, routes taps and the strip's second callback, and draws
     * each icon, tinting the profile tab with the active profile's avatar colour.
     */
    @Composable
    private fun Strip(
        host: FragmentActivity,
        current: Int,
        shownTabs: Set<Int>? = null,
        settingsAction: (() -> Unit)? = null,
        destinationAction: ((Int) -> Unit)? = null,
        beforeNavigate: ((() -> Unit) -> Unit),
    ) {
        val view = LocalView.current
        // The `PopupMenu` is never shown; it only yields a `Menu` filled from the resource, so
        // `findItem` can supply titles and icons by id.
        val menu = remember(host, view) {
            PopupMenu(host, view).menu.also {
                host.menuInflater.inflate(R.menu.bottom_nav_menu, it)
            }
        }
        // This TextView is never attached; it resolves the text appearance style into the colour,
        // pixel size and typeface used below.
        val textView = remember(host) {
            TextView(host).apply { setTextAppearance(R.style.TextSizeBottomNavigationView) }
        }
        // The tap handler is remembered only per host and scope, so it reads this state to call
        // the newest `beforeNavigate` and not the one from the first composition.
        val beforeNavigateState = rememberUpdatedState(beforeNavigate)
        // Any change to this counter invalidates the remembered customization and profile, making
        // them reload from storage.
        val revision = remember { mutableIntStateOf(0) }
        DisposableEffect(host, view) {
            val preferences = host.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                view.post {
                    if (view.isAttachedToWindow) revision.intValue += 1
                }
            }
            val attachment = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    preferences.registerOnSharedPreferenceChangeListener(changes)
                    revision.intValue += 1
                }

                override fun onViewDetachedFromWindow(v: View) {
                    preferences.unregisterOnSharedPreferenceChangeListener(changes)
                }
            }
            view.addOnAttachStateChangeListener(attachment)
            // The listener does not fire for an attachment that has already happened, so it is
            // called here to register and bump the counter once.
            if (view.isAttachedToWindow) attachment.onViewAttachedToWindow(view)
            // Also unregisters here because the view can still be attached when this effect leaves
            // composition.
            onDispose {
                view.removeOnAttachStateChangeListener(attachment)
                preferences.unregisterOnSharedPreferenceChangeListener(changes)
            }
        }
        val customization = remember(host, revision.intValue) {
            NavigationCustomization.initial(host)
        }
        val profile = remember(host, revision.intValue) { GalleryProfiles.active(host) }
        val scope = rememberCoroutineScope()
        // The first action activates the next profile through `beforeNavigate`; the second opens
        // settings for the currently active profile.
        val tap = remember(host, scope) {
            ProfileShortcutTap(
                scope,
                {
                    beforeNavigateState.value {
                        ProfilesSheet.activate(host, GalleryProfiles.next(host).id)
                    }
                },
                { ProfilesSheet.showSettings(host, GalleryProfiles.active(host).id) },
            )
        }
        // Cancels any pending tap handling when this handler is replaced or leaves composition.
        DisposableEffect(tap) { onDispose(tap::cancel) }
        val density = LocalDensity.current
        val textColor = Color(textView.currentTextColor)
        val activeBackground = Color(MaterialColors.getColor(view, R.attr.colorSurface))
        val outline = Color(MaterialColors.getColor(view, R.attr.colorSurfaceVariant))
        // Order always comes from the customization, and `shownTabs` replaces only the visibility
        // set; with order [A, B, C] and `shownTabs` {C, A}, the entries are A then C.
        val entries = customization.order
            .filter { it in (shownTabs ?: customization.shown) }
            .map { id ->
                val title = menu.findItem(id).title.toString()
                val detail = when {
                    id == R.id.bottomProfiles ->
                        "Profile: ${profile.name}. Tap to switch profiles; double tap to edit this profile."
                    id == R.id.bottomSettings && settingsAction != null -> "More options"
                    else -> title
                }
                // Entries use string ids, so each callback turns them back with `toInt()`.
                BottomNavigationEntry(id.toString(), title, id == current, detail = detail)
            }
        val hasSync = entries.any { it.id == R.id.bottomSync.toString() }
        // The sync activity flow is collected only when a sync tab is shown.
        val syncPhase = if (hasSync) syncNavigationActivityPhase(SyncActivity.active.collectAsState().value) else null
        BottomNavigationStrip(
            entries,
            { value ->
                val target = value.toInt()
                // The profiles tab always goes to the tap handler; any other tab first cancels a
                // pending profile tap.
                if (target == R.id.bottomProfiles) {
                    tap.tap()
                } else {
                    tap.cancel()
                    // Order of preference: caller's settings action, then caller's destination
                    // action, then the built-in routing, which does nothing when the tapped tab is
                    // already current.
                    if (target == R.id.bottomSettings && settingsAction != null) {
                        settingsAction()
                    } else if (destinationAction != null) {
                        beforeNavigateState.value { destinationAction(target) }
                    } else if (target != current && target != R.id.bottomProfiles) {
                        if (target == R.id.bottomSettings) {
                            val fragmentManager = host.supportFragmentManager
                            // Skipped when the activity has saved its state, because showing a
                            // dialog fragment then throws. Also skipped when a sheet with this tag
                            // is already present, so repeated taps never stack copies.
                            if (!fragmentManager.isStateSaved &&
                                fragmentManager.findFragmentByTag("tool-main-settings") == null) {
                                SettingsOffCanvas().show(fragmentManager, "tool-main-settings")
                            }
                        } else {
                            beforeNavigateState.value {
                                // When `ToolNavigation` cannot open the tab, `MainActivity` is
                                // started with the tab id as an extra. CLEAR_TOP with SINGLE_TOP
                                // brings back an existing instance instead of adding a new one.
                                if (!ToolNavigation.open(host, target)) {
                                    host.startActivity(
                                        Intent(host, MainActivity::class.java)
                                            .putExtra("music.navigate.tab", target)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    )
                                }
                            }
                        }
                    }
                }
            },
            {
                // Same guard as the settings sheet: no show after state is saved, and no duplicate
                // with the same tag.
                val fragmentManager = host.supportFragmentManager
                if (!fragmentManager.isStateSaved &&
                    fragmentManager.findFragmentByTag("tool-bottom-customization") == null) {
                    BottomBarOrganizationSheet().show(fragmentManager, "tool-bottom-customization")
                }
            },
            { entry ->
                val id = entry.id.toInt()
                // Keyed on the avatar so the profile tab's icon changes when the active profile's
                // avatar changes.
                val drawable = remember(id, profile.avatar, menu) {
                    if (id == R.id.bottomProfiles) {
                        AppCompatResources.getDrawable(
                            host,
                            ProfileAvatars.drawable(profile.avatar)
                        )
                    } else {
                        menu.findItem(id).icon
                    }
                }
                drawable?.let {
                    val bitmap = remember(it) {
                        // Mutated first so that clearing the tint and setting the enabled state do
                        // not change the drawable shared with other users of the resource. It is
                        // then drawn to a 96×96 bitmap and shown at 24dp.
                        it.mutate()
                        DrawableCompat.setTintList(it, null)
                        it.state = intArrayOf(android.R.attr.state_enabled)
                        it.toBitmap(96, 96).asImageBitmap()
                    }
                    // Regular tabs use the text colour; the "app" avatar keeps its own colours;
                    // other avatars use the profile colour, or `colorPrimary` when the profile has
                    // none.
                    val tint = when {
                        id != R.id.bottomProfiles -> textColor
                        profile.avatar == "app" -> null
                        else -> Color(
                            profile.color ?: MaterialColors.getColor(view, R.attr.colorPrimary)
                        )
                    }
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        colorFilter = tint?.let { color -> ColorFilter.tint(color) },
                    )
                }
            },
            with(density) {
                // `textSize` is in pixels, so it is converted to sp through the current density
                // before going into the Compose style.
                TextStyle(
                    color = textColor,
                    fontSize = textView.textSize.toSp(),
                    fontFamily = FontFamily(textView.typeface),
                )
            },
            activeBackground,
            Color.Transparent,
        ) { entry, content ->
            NavigationActivityIcon(
                entry.selected,
                if (entry.id == R.id.bottomSync.toString()) syncPhase else null,
                null,
                false,
                textColor,
                outline,
                textColor,
                content,
            )
        }
    }
}
