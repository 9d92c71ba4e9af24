/*
 * Swaps one of two contents into a bare FrameLayout: the inflated main binding or a GroupedMenuUi
 * page, with the current page name kept in page and saved across recreation. Each main-page
 * section reads its stored value into a pending variable, lets radio choices or counters change
 * only that variable, and writes it to SettingsSharedPrefs when its confirm button is tapped, then
 * calls publish. Storage rows and cache sizes are refreshed outside that flow: storage after a
 * folder grant, cache sizes measured on Dispatchers.IO. Every coroutine runs in the view lifecycle
 * scope, so work still pending when the view goes away is cancelled.
 */
package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.iso.gk.billing.ProSheet
import app.iso.gk.databinding.OffCanvasSettingsBinding
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.release.ReleaseNotes
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.dialog.LanguageDialog
import app.iso.gk.utils.AutoOrganizeSchedule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.GalleryCache
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.getSize
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncSettingsDestination
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings sheet. Its main page sets sort, view type, columns and album previews of the
 * screen that opened it (arguments "sortTarget", "folderViewKey", "musicTracksLayout"), plus
 * theme, language, storage access and cache; "initialPage" opens another page instead
 * ("advanced", "organizer", "duplicates", "automation", "sync"). Each applied choice is sent as a
 * fragment result to the activity's fragment manager, where the screens that read it listen.
 */
open class SettingsOffCanvas : BottomSheetDialogFragment() {
    /**
     * Open so a subclass can choose the starting page; null when there is no argument, which
     * showMainAgain treats like "main".
     */
    open val initialPage: String? get() = arguments?.getString("initialPage")

    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws outside that window, so
     * code that can run late (showStorage, setCache) reads _binding and returns on null.
     */
    private var _binding: OffCanvasSettingsBinding? = null
    internal val binding get() = _binding!!
    /**
     * Rows built by advancedPage, kept so setCache can update their detail text and clearCache can
     * disable them; null while that page has not been built.
     */
    internal var cacheDetail: View? = null
    internal var thumbnailCacheDetail: View? = null
    /**
     * Last measured sizes, null until the first setCache finishes; kept so a page built later
     * starts with the known value.
     */
    internal var cacheLabel: String? = null
    internal var thumbnailCacheLabel: String? = null

    /**
     * Matched by enum name on every read; a missing or unknown name gives null, which hides the
     * sort, view type and column sections.
     */
    private val target: SettingsSortTarget?
        get() = arguments?.getString("sortTarget")?.let { name -> SettingsSortTarget.entries.firstOrNull { it.name == name } }
    private val folderViewKey: String? get() = arguments?.getString("folderViewKey")
    /**
     * False when the argument is absent.
     */
    private val musicTracks: Boolean get() = arguments?.getBoolean("musicTracksLayout") == true
    /**
     * Fields rather than locals so adjustPendingColumns can step them and the Apply handler stores
     * the latest values.
     */
    private var pendingPortrait = 0
    private var pendingLandscape = 0
    /**
     * The column section's counters, so renderColumns can update their text; null when no column
     * section is built.
     */
    private var columns: SharedBrowseCounters? = null
    /**
     * Either "main" or a name passed to showPage; restored in onCreateView from saved state.
     */
    private var page: String = "main"

    /**
     * Registered when the fragment is constructed, as the Activity Result API requires. A null uri
     * means the user cancelled. The isAdded check drops a result that arrives after the sheet has
     * been removed. The persistable read and write grant keeps folder access after restarts, and
     * the URI is also recorded in SettingsSharedPrefs.
     */
    private val treePicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri == null || !isAdded) return@registerForActivityResult
        val context = requireContext()
        context.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        SettingsSharedPrefs.addExternalMediaTreeUri(uri, context)
        showStorage()
    }

    /**
     * Returns an empty frame and inflates the binding without attaching it, so showMain and
     * showPage decide what the frame holds. The page falls back from saved state to initialPage to
     * "main": a sheet opened on "sync" and rotated while on "duplicates" comes back on
     * "duplicates".
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        _binding = OffCanvasSettingsBinding.inflate(inflater, frame, false)
        page = savedInstanceState?.getString("page") ?: initialPage ?: "main"
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured first because showMain overwrites page with "main". showMain always runs so the
        // main binding is wired and storage and cache are measured; another page then replaces the
        // content.
        val opening = page
        showMain()
        if (opening != "main") showPage(opening)
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("page", page)
    }

    override fun onDestroyView() {
        // Drops every reference to this view's objects; coroutines started in the view lifecycle
        // scope are cancelled with the view.
        _binding = null
        cacheDetail = null
        thumbnailCacheDetail = null
        columns = null
        super.onDestroyView()
    }

    private fun showMain() {
        page = "main"
        val b = binding
        (view as ViewGroup).apply { removeAllViews(); addView(b.root) }
        val context = requireContext()
        b.btnCloseSettings.setOnClickListener { dismiss() }
        // A failed package lookup leaves the version text empty rather than failing.
        b.txtVersionApp.text = runCatching {
            "Version " + context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrDefault("")
        val target = target
        // Turns the enum name into a title, for example OPENED_ALBUM becomes "opened album" and
        // then "Opened album".
        b.txtSettingsTarget.text = target?.name?.replace('_', ' ')?.lowercase()?.replaceFirstChar(Char::titlecase) ?: "Settings"
        listOf(b.btnSorting, b.btnViewType, b.btnColumnCount).forEach { it.isVisible = target != null }
        // && binds tighter than ||, so albums always get the preview section and music gets it
        // only outside the tracks layout.
        b.btnPreviewCount.isVisible = target == SettingsSortTarget.ALBUMS || target == SettingsSortTarget.MUSIC && !musicTracks
        // Every option panel starts closed; its header button opens it through toggle.
        listOf(b.layoutSortingOptions, b.layoutViewTypeOptions, b.layoutColumnCountOptions, b.layoutPreviewCountOptions).forEach { it.isVisible = false }
        b.btnCollections.isVisible = false
        b.btnDuplicateFolder.isVisible = false
        b.btnTransferProgress.isVisible = false
        // Each section clears and rebuilds its own child views, so calling showMain again does not
        // stack duplicates.
        if (target != null) {
            sorting(target)
            viewType(target)
            columnCount(target)
            previewCount()
        }
        if (target == SettingsSortTarget.FILES) folderTools()
        b.txtTheme.text = themeLabel(SettingsSharedPrefs.getTheme(context))
        b.btnTheme.setOnClickListener { ThemeChooserSheet.show(parentFragmentManager) }
        b.txtCurrentLanguage.text = LanguageDialog.currentLanguageName(context)
        b.btnLanguage.setOnClickListener { LanguageDialog().show(parentFragmentManager, "language") }
        b.btnSdCardAccess.setOnClickListener { treePicker.launch(null) }
        b.btnSettings.setOnClickListener { showPage("advanced") }
        b.btnDeleteCache.setOnClickListener { confirmClearCache() }
        showStorage()
        setCache()
    }

    /** The Files tab's folder tools: hidden files, a new read of the opened folders, folder access. */
    private fun folderTools() {
        val root = binding.root
        // Removes the block added by an earlier call, found by its tag, so the recursive call
        // after a hidden-media change rebuilds it with the new value instead of adding a second
        // copy. The second callback only republishes, so listening screens read their folders
        // again.
        root.findViewWithTag<View>("shared.files.folder.tools")?.let(root::removeView)
        SharedFileFolderTools.add(root, SettingsSharedPrefs.shouldShowHiddenMedia(requireContext()), {
            SettingsSharedPrefs.setShowHiddenMedia(it, requireContext())
            publish("settingsOffCanvasViewTypeChanged", target)
            folderTools()
        }, { publish("settingsOffCanvasViewTypeChanged", target) }, { treePicker.launch(null) })
    }

    private fun toggle(options: View) {
        options.isVisible = !options.isVisible
    }

    private fun sorting(target: SettingsSortTarget) {
        val b = binding
        val modes = LibrarySortMode.entries
        var pending = SettingsSharedPrefs.getSortMode(target, requireContext())
        b.txtSorting.text = sortLabel(pending)
        // A tap only changes pending; the stored mode is written by Apply, and choices left
        // unapplied are dropped when the section is rebuilt.
        val choices = SharedRadioChoices(requireContext(), modes.map(::sortLabel)) { pending = modes[it] }
        choices.selected = modes.indexOf(pending)
        b.sortChoices.removeAllViews()
        b.sortChoices.addView(choices.view)
        // The confirm button is a container; it is emptied so a rebuild adds one confirm view, not
        // two.
        b.btnApplySorting.removeAllViews()
        SharedSettingsConfirm.add(b.btnApplySorting)
        b.btnSorting.setOnClickListener { toggle(b.layoutSortingOptions) }
        b.btnApplySorting.setOnClickListener {
            SettingsSharedPrefs.setSortMode(target, pending, requireContext())
            b.txtSorting.text = sortLabel(pending)
            b.layoutSortingOptions.isVisible = false
            publish("settingsOffCanvasSortChanged", target)
        }
    }

    private fun viewType(target: SettingsSortTarget) {
        val b = binding
        val context = requireContext()
        // The tracks layout offers only grid and list; other screens get every LibraryViewType,
        // including the folder view.
        val types = if (musicTracks) listOf(LibraryViewType.GRID, LibraryViewType.LIST) else LibraryViewType.entries
        var pending = when {
            musicTracks -> SettingsSharedPrefs.getMusicTracksViewType(context)
            target == SettingsSortTarget.OPENED_ALBUM -> SettingsSharedPrefs.getAlbumViewType(folderViewKey, context)
            else -> SettingsSharedPrefs.getLibraryViewType(target, context)
        }
        b.txtViewType.text = viewTypeLabel(pending)
        val choices = SharedRadioChoices(context, types.map(::viewTypeLabel)) { pending = types[it] }
        choices.selected = types.indexOf(pending)
        b.layoutChoices.removeAllViews()
        b.layoutChoices.addView(choices.view)
        // Starts false on each build and is shown only for an opened album, where it is passed to
        // setAlbumViewType.
        var applyToAll = false
        b.applyAllAlbums.removeAllViews()
        b.applyAllAlbums.isVisible = target == SettingsSortTarget.OPENED_ALBUM
        if (target == SettingsSortTarget.OPENED_ALBUM) {
            SharedToggleControls.add(b.applyAllAlbums, "Apply to all albums", { applyToAll }) { applyToAll = it }
        }
        b.btnApplyViewType.removeAllViews()
        SharedSettingsConfirm.add(b.btnApplyViewType)
        b.btnViewType.setOnClickListener { toggle(b.layoutViewTypeOptions) }
        b.btnApplyViewType.setOnClickListener {
            // Writes to the same store the pending value was read from, checked in the same order,
            // so musicTracks wins over the target.
            when {
                musicTracks -> SettingsSharedPrefs.setMusicTracksViewType(pending, context)
                target == SettingsSortTarget.OPENED_ALBUM ->
                    SettingsSharedPrefs.setAlbumViewType(folderViewKey, pending, applyToAll, context)
                else -> SettingsSharedPrefs.setLibraryViewType(target, pending, context)
            }
            b.txtViewType.text = viewTypeLabel(pending)
            b.layoutViewTypeOptions.isVisible = false
            publish("settingsOffCanvasViewTypeChanged", target)
        }
    }

    private fun columnCount(target: SettingsSortTarget) {
        val b = binding
        val context = requireContext()
        // Reloaded from settings on every build, so edits that were never applied are lost when
        // the main page is rebuilt.
        pendingPortrait = SettingsSharedPrefs.getPortraitSpanCount(target, context)
        pendingLandscape = SettingsSharedPrefs.getLandscapeSpanCount(target, context)
        // Shows portrait then landscape, for example "3 · 5".
        b.txtColumnCount.text = "$pendingPortrait · $pendingLandscape"
        val counters = SharedBrowseCounters(context, "columns", adjustPendingColumnsRef())
        // Stored before renderColumns so the counters start with the stored values.
        columns = counters
        renderColumns()
        b.columnChoices.removeAllViews()
        b.columnChoices.addView(counters.view)
        b.btnApplyColumnCount.removeAllViews()
        SharedSettingsConfirm.add(b.btnApplyColumnCount)
        b.btnColumnCount.setOnClickListener { toggle(b.layoutColumnCountOptions) }
        b.btnApplyColumnCount.setOnClickListener {
            SettingsSharedPrefs.setPortraitSpanCount(target, pendingPortrait, context)
            SettingsSharedPrefs.setLandscapeSpanCount(target, pendingLandscape, context)
            b.txtColumnCount.text = "$pendingPortrait · $pendingLandscape"
            b.layoutColumnCountOptions.isVisible = false
            publish("settingsOffCanvasViewTypeChanged", target)
        }
    }

    /** One step of the pending portrait or landscape column count, within what the screen shows. */
    internal fun adjustPendingColumns(portrait: Boolean, delta: Int) {
        // Does nothing without a target, since the maximum depends on it.
        val target = target ?: return
        val maximum = GridColumnTransition.displayMaximum(
            target, requireContext(), GridColumnTransition.storedMaximum(target), landscape = !portrait,
        )
        // Clamped to at least 1 and at most the maximum for that orientation: with a maximum of 4,
        // portrait 4 plus 1 stays 4, and portrait 1 minus 1 stays 1.
        if (portrait) pendingPortrait = (pendingPortrait + delta).coerceIn(1, maximum)
        else pendingLandscape = (pendingLandscape + delta).coerceIn(1, maximum)
        renderColumns()
    }

    /**
     * Does nothing when no column section is built.
     */
    private fun renderColumns() {
        columns?.portrait = pendingPortrait.toString()
        columns?.landscape = pendingLandscape.toString()
    }

    private fun previewCount() {
        val b = binding
        val context = requireContext()
        // Preview counts step through these values only; the pending values here are locals held
        // by the lambdas, not fields.
        val steps = listOf(1, 2, 4)
        var portrait = SettingsSharedPrefs.getPortraitAlbumPreviewCount(context)
        var landscape = SettingsSharedPrefs.getLandscapeAlbumPreviewCount(context)
        b.txtPreviewCount.text = "$portrait · $landscape"
        // lateinit lets the callback refer to the counters created by this same statement.
        lateinit var counters: SharedBrowseCounters
        counters = SharedBrowseCounters(context, "previews") { isPortrait, delta ->
            fun next(value: Int) = steps[(steps.indexOf(value) + delta).coerceIn(0, steps.lastIndex)]
            if (isPortrait) portrait = next(portrait) else landscape = next(landscape)
            counters.portrait = portrait.toString()
            counters.landscape = landscape.toString()
        }
        counters.portrait = portrait.toString()
        counters.landscape = landscape.toString()
        b.previewChoices.removeAllViews()
        b.previewChoices.addView(counters.view)
        b.btnApplyPreviewCount.removeAllViews()
        SharedSettingsConfirm.add(b.btnApplyPreviewCount)
        b.btnPreviewCount.setOnClickListener { toggle(b.layoutPreviewCountOptions) }
        b.btnApplyPreviewCount.setOnClickListener {
            SettingsSharedPrefs.setPortraitAlbumPreviewCount(portrait, context)
            SettingsSharedPrefs.setLandscapeAlbumPreviewCount(landscape, context)
            b.txtPreviewCount.text = "$portrait · $landscape"
            b.layoutPreviewCountOptions.isVisible = false
            publish("settingsOffCanvasPreviewCountChanged", target)
        }
    }

    private fun publish(key: String, target: SettingsSortTarget?) {
        // Carries the target's enum name, or null when there is none.
        val result = bundleOf("sortTarget" to target?.name)
        // Screens listen on the activity's manager; the editor's picker listens on its own.
        activity?.supportFragmentManager?.setFragmentResult(key, result)
        // Also sent to the parent manager when it is a different one, and only then, so a listener
        // on the activity's manager does not get the result twice.
        if (parentFragmentManager !== activity?.supportFragmentManager) parentFragmentManager.setFragmentResult(key, result)
    }

    /** Free and total space of each storage volume, and a revoke button per granted folder. */
    internal fun showStorage() {
        // Can run from the tree-picker callback after the view is gone, so it returns when there
        // is no binding.
        val b = _binding ?: return
        val context = requireContext()
        // Gives null for a null path or when StatFs cannot read it.
        fun space(path: String?): String? = path?.let {
            runCatching { StatFs(it) }.getOrNull()?.let { stat ->
                "${getSize(stat.availableBytes, context)} free of ${getSize(stat.totalBytes, context)}"
            }
        }
        b.txtInternalStorage.text = "Internal: " + (space(Environment.getExternalStorageDirectory().path) ?: "unavailable")
        // Entry 0 of getExternalFilesDirs is the primary storage, so it is skipped; entries for
        // unavailable volumes can be null and are dropped. The first remaining volume is labelled
        // SD card and the second external drive, and any others are not shown.
        val removable = context.getExternalFilesDirs(null).drop(1).filterNotNull()
        b.txtSdStorage.isVisible = removable.isNotEmpty()
        b.txtSdStorage.text = removable.firstOrNull()?.let { "SD card: " + space(it.path) }
        b.txtExternalDriveStorage.isVisible = removable.size > 1
        b.txtExternalDriveStorage.text = removable.getOrNull(1)?.let { "External drive: " + space(it.path) }
        // The folder grants this app currently holds, including those taken by treePicker.
        val grants = context.contentResolver.persistedUriPermissions
        b.txtSdCardAccess.text = if (grants.isEmpty()) "No folders granted" else "${grants.size} folder(s) granted"
        (0 until b.layoutStorageInfo.childCount).map(b.layoutStorageInfo::getChildAt)
            .filter { it.tag == "storageGrant" }.forEach(b.layoutStorageInfo::removeView)
        // Each row carries the "storageGrant" tag so the next refresh removes it before adding the
        // current grants.
        grants.forEach { permission ->
            b.layoutStorageInfo.addView(LinearLayout(context).apply {
                tag = "storageGrant"
                addView(TextView(context).apply {
                    // Falls back to the whole URI string when the URI has no path segment.
                    text = Uri.decode(permission.uri.lastPathSegment ?: permission.uri.toString())
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(MaterialButton(context).apply {
                    text = "Revoke"
                    // The button is disabled at once so a second tap cannot start a second revoke
                    // while the first runs in the view lifecycle scope.
                    setOnClickListener { button ->
                        button.isEnabled = false
                        viewLifecycleOwner.lifecycleScope.launch { revokeStorageAccess(this@apply, permission) }
                    }
                })
            })
        }
    }

    /** Measures the caches off the main thread and shows their sizes. */
    internal fun setCache() {
        // Uses the application context for the IO work. A failed measurement shows "Unknown". The
        // binding is checked again after the switch back, because the view may have been destroyed
        // while measuring.
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val usage = withContext(Dispatchers.IO) { runCatching { GalleryCache.usage(context) }.getOrNull() }
            val b = _binding ?: return@launch
            cacheLabel = usage?.let { getSize(it.total, context) } ?: "Unknown"
            // The thumbnail size adds the internal and removable thumbnail parts.
            thumbnailCacheLabel = usage?.let { getSize(it.thumbnailInternal + it.thumbnailRemovable, context) } ?: "Unknown"
            b.txtCache.text = cacheLabel
            (cacheDetail as? SharedSettingsRow)?.detail = cacheLabel
            (thumbnailCacheDetail as? SharedSettingsRow)?.detail = thumbnailCacheLabel
        }
    }

    private fun confirmClearCache() {
        // Index 0 clears only thumbnails; the other choice clears all cached data.
        SharedChoiceDialog.show(requireContext(), "Clear cache", listOf("Thumbnails only", "All cached data"), -1) {
            clearCache(thumbnailsOnly = it == 0)
        }
    }

    private fun clearCache(thumbnailsOnly: Boolean) {
        // Every clear control is disabled before the work starts, so it cannot be launched twice.
        binding.btnDeleteCache.isEnabled = false
        cacheDetail?.isEnabled = false
        thumbnailCacheDetail?.isEnabled = false
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch { clearGalleryCacheAction(thumbnailsOnly, context) }
    }

    /** Pages other than the main one are grouped menus that replace the sheet's content. */
    private fun showPage(name: String) {
        // page is set first so a save during this page records it.
        page = name
        val ui = GroupedMenuUi(requireContext())
        val back = { showMainAgain() }
        // "organizer" and "automation" build the same page, and any unknown name builds the
        // advanced page.
        when (name) {
            "organizer", "automation" -> organizerPage(ui, back)
            "duplicates" -> {
                ui.backHeader("Duplicates", back)
                OperationNoticeControls.transfers(ui)
            }
            "sync" -> {
                // From the sync screen the header closes the sheet instead of going back. A
                // history destination opens the history route and any other destination opens
                // devices; the sheet is dismissed before navigating.
                val fromSyncScreen = arguments?.getBoolean("fromSyncScreen") == true
                if (fromSyncScreen) ui.header("Sync settings") { dismiss() } else ui.backHeader("Sync settings", back)
                ui.addSyncSettings(onProRequired = ::showPro) { destination ->
                    val route = if (destination == SyncSettingsDestination.HISTORY) SyncPage.HISTORY.route else SyncPage.DEVICES.route
                    dismiss()
                    (activity as? MainActivity)?.openSyncFromSettings(route, false)
                }
            }
            else -> advancedPage(ui, back)
        }
        (view as ViewGroup).apply { removeAllViews(); addView(ui.scroll) }
    }

    /** A sheet opened on another page closes on back; otherwise back returns to the main page. */
    private fun showMainAgain() {
        // A sheet opened directly on a page closes on back, for example one opened with
        // initialPage "sync". A sheet opened on main that moved to "advanced" rebuilds the main
        // page.
        if (initialPage != null && initialPage != "main") dismiss() else showMain()
    }

    private fun advancedPage(ui: GroupedMenuUi, back: () -> Unit) {
        ui.backHeader("Advanced", back)
        ui.sharedSection("NOTIFICATIONS")
        ui.sharedRow("Notices", "Transfers, duplicates and organizer") { NotificationSettingsSheet.open(parentFragmentManager) }
        ui.sharedSection("STORAGE")
        ui.sharedRow("Folder access", "Grant access to an SD card or drive folder") { treePicker.launch(null) }
        ui.sharedRow("Backup & restore", "Save app data to a file, restore it, back up daily") { startActivity(android.content.Intent(requireContext(), app.iso.gk.ui.BackupRestoreActivity::class.java)) }
        // These rows skip the confirmation dialog, and they start with the cached labels, which
        // may be null until the setCache call below finishes.
        thumbnailCacheDetail = ui.sharedRow("Clear thumbnails", thumbnailCacheLabel) { clearCache(thumbnailsOnly = true) }
        cacheDetail = ui.sharedRow("Clear cache", cacheLabel, destructive = true) { clearCache(thumbnailsOnly = false) }
        ui.sharedSection("ABOUT")
        ui.sharedRow("What's new") { ReleaseNotes.show(requireContext()) }
        setCache()
    }

    private fun organizerPage(ui: GroupedMenuUi, back: () -> Unit) {
        val context = requireContext()
        ui.backHeader("Auto organize", back)
        // Written as soon as it is switched; this page has no Apply step.
        SharedToggleControls.add(ui, "Organize automatically", { AutoOrganizeStore.enabled(context) }) {
            AutoOrganizeStore.setEnabled(context, it)
        }
        ui.sharedSection("CHECK IN THE BACKGROUND")
        val minutes = listOf(0, 15, 30, 60)
        // A stored interval that is not in the list gives index -1, which is clamped to "Off".
        SharedConnectedChoiceTabs.add(ui, listOf("Off", "15 min", "30 min", "1 h"), minutes.indexOf(AutoOrganizeSchedule.minutes(context)).coerceAtLeast(0)) {
            // A non-zero interval without the capability opens the Pro sheet and stores nothing.
            if (minutes[it] != 0 && !ReleaseCapabilities.automaticOrganizerAllowed) {
                showPro()
            } else {
                AutoOrganizeSchedule.setMinutes(context, minutes[it])
            }
        }
        OperationNoticeControls.plugins(ui)
    }

    private fun showPro() {
        // The tag check keeps repeated taps from stacking Pro sheets.
        if (parentFragmentManager.findFragmentByTag("obvoto-pro") == null) ProSheet().show(parentFragmentManager, "obvoto-pro")
    }

    private fun themeLabel(mode: Int) = when (mode) {
        // Any other mode, including following the system, reads "System default".
        AppCompatDelegate.MODE_NIGHT_NO -> "Light"
        AppCompatDelegate.MODE_NIGHT_YES -> "Dark"
        else -> "System default"
    }

    /**
     * The when expression must cover every enum entry, so a new sort mode will not compile until
     * it has a label here.
     */
    private fun sortLabel(mode: LibrarySortMode) = when (mode) {
        LibrarySortMode.NAME_ASCENDING -> "Name (A–Z)"
        LibrarySortMode.NAME_DESCENDING -> "Name (Z–A)"
        LibrarySortMode.DATE_ASCENDING -> "Date taken (oldest first)"
        LibrarySortMode.DATE_DESCENDING -> "Date taken (newest first)"
        LibrarySortMode.SIZE_ASCENDING -> "Size (smallest first)"
        LibrarySortMode.SIZE_DESCENDING -> "Size (largest first)"
        LibrarySortMode.LAST_MODIFIED_ASCENDING -> "Last modified (oldest first)"
        LibrarySortMode.LAST_MODIFIED_DESCENDING -> "Last modified (newest first)"
    }

    private fun viewTypeLabel(type: LibraryViewType) = when (type) {
        LibraryViewType.GRID -> "Grid"
        LibraryViewType.LIST -> "List"
        LibraryViewType.PATH -> "Folders"
    }

    companion object {
        /**
         * Has no initialPage, so the sheet opens on the main page.
         */
        fun newInstance(settingsTarget: SettingsSortTarget, folderViewKey: String? = null) = SettingsOffCanvas().apply {
            arguments = bundleOf("sortTarget" to settingsTarget.name, "folderViewKey" to folderViewKey)
        }

        /** Opens the sheet on its sync page; from the sync screen itself the page has no way back. */
        fun showSync(manager: FragmentManager, fromSyncScreen: Boolean = false) {
            // Showing a fragment after the manager has saved its state throws, and an existing
            // "settings" sheet is not opened a second time.
            if (manager.isStateSaved || manager.findFragmentByTag("settings") != null) return
            SettingsOffCanvas().apply {
                arguments = bundleOf("initialPage" to "sync", "fromSyncScreen" to fromSyncScreen)
            }.show(manager, "settings")
        }
    }
}
