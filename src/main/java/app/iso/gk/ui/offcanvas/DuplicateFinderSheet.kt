/*
 * Shows the results of a duplicate scan in a full-screen bottom sheet: a toolbar with the scan
 * title and size totals, a status panel, a scrolling list of duplicate groups whose versions swipe
 * sideways, and a footer of scan actions. The selected scan's view model is looked up through
 * DuplicateScanSession on every access. onViewCreated observes session changes and that model's
 * state, and one render lambda pushes each state into the views, the Compose state holders and the
 * list adapters. While a parent scan is still running, groups and keep choices come from partial
 * history results that load asynchronously behind a generation counter. onDestroyView resets every
 * view-bound field so a new view starts from empty state.
 */
package app.iso.gk.ui.offcanvas

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.custom.MediaFastScrollView
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.DocumentKind
import app.iso.gk.utils.DuplicateGroupNavigation
import app.iso.gk.utils.DuplicateMatchGroups
import app.iso.gk.utils.DuplicateResultAdRows
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanHistory
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.setMediaThumbnail
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.iso.gk.viewmodel.DuplicateFinderViewModel.Entry
import app.obvoto.shared.screens.DuplicateResultBatch
import app.obvoto.shared.screens.DuplicateResultGroupHeader
import app.obvoto.shared.screens.DuplicateResultsActions
import app.obvoto.shared.screens.DuplicateResultsBatchStrip
import app.obvoto.shared.screens.DuplicateResultsHeader
import app.obvoto.shared.screens.DuplicateResultsSectionHeading
import app.obvoto.shared.screens.DuplicateScanTotals
import app.obvoto.shared.screens.DuplicateVersionLayout
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import java.text.NumberFormat

/**
 * Opened through the companion open(), which hands the items over in the input field and the label
 * in the arguments bundle.
 */
class DuplicateFinderSheet : BottomSheetDialogFragment() {
    /**
     * Reached from finishMinimize on Android 13 and later when notification permission is missing.
     * Granted or denied, the sheet closes afterwards; a denial only adds a toast, because the scan
     * keeps running without the sheet.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (!it) Toast.makeText(requireContext(), "Scan continues. Enable notifications to receive the completion alert.", Toast.LENGTH_LONG).show()
        dismiss()
    }
    /**
     * Items to scan, set by open() before the sheet is shown. onViewCreated reads them once and
     * then sets the field to null, so a later view on the same instance does not start the scan
     * again.
     */
    private var input: List<MediaItemObj>? = null
    private lateinit var status: TextView
    private lateinit var matchingInfo: TextView
    /**
     * Compose state read by the toolbar and footer composables; assigning a value recomposes them
     * without touching the native views.
     */
    private val scanTitle = mutableStateOf("")
    private val scanTotals = mutableStateOf(DuplicateScanTotals("Calculating size…"))
    private val showStopAction = mutableStateOf(false)
    private val showPauseAction = mutableStateOf(false)
    private lateinit var qualityButton: MaterialButton
    /**
     * Nullable because onDestroyView clears it, while the batch strip's scroll callback lives in a
     * property and can outlast the view.
     */
    private var resultList: RecyclerView? = null
    private var resultsFooter: View? = null
    /**
     * Snapshot for the batch strip composable. It is always replaced as a whole, so Compose sees a
     * new value and recomposes.
     */
    private data class BatchStripState(
        val batches: List<DuplicateResultBatch> = emptyList(),
        val rows: List<DuplicateResultAdRows.Row> = emptyList()
    )

    /**
     * Defaults describe an empty heading that is not showing a batch. parentId stays -1 until
     * updateBatchRows fills it in.
     */
    private data class ResultsHeadingState(
        val parentId: Long = -1L,
        val showingBatch: Boolean = false,
        val running: Boolean = false,
        val empty: Boolean = true
    )

    private val batchStripState = mutableStateOf(BatchStripState())
    private val resultsHeadingState = mutableStateOf(ResultsHeadingState())
    /**
     * First row of the results list. Its scroll callback targets position 1, the heading row that
     * follows the strip in the ConcatAdapter. Batch ids travel as strings inside
     * DuplicateResultBatch and are turned back into Long to select that batch.
     */
    private val batchStrip = sharedResultRow {
        val state = batchStripState.value
        DuplicateResultsBatchStrip(
            state.batches,
            state.rows,
            { resultList?.smoothScrollToPosition(1) },
            { DuplicateScanSession.select(it.toLong()) },
            true
        ) { slot ->
            val ads = resultAds ?: return@DuplicateResultsBatchStrip
            val context = LocalContext.current
            // Keyed on the ads object and the slot, so recomposition reuses the same 300 × 100 dp
            // native ad view instead of building a new one.
            val ad = remember(ads, slot) {
                val width = dp(300)
                val height = dp(100)
                val layout = FrameLayout(context)
                val holder = ads.create(layout)
                holder.root.layoutParams = FrameLayout.LayoutParams(width, height)
                holder.root.contentDescription = "Duplicate results advertisement"
                layout.addView(holder.root)
                holder to layout
            }
            // Binds the holder when this ads/slot pair enters composition and recycles it when it
            // leaves. Because the keys match those of remember, a new pair always gets a fresh
            // binding and the old holder is recycled.
            DisposableEffect(ads, ad) {
                ads.bind(ad.first, slot, true, dp(100), true)
                onDispose { ads.recycle(ad.first) }
            }
            AndroidView({ ad.second }, Modifier.size(300.dp, 100.dp))
        }
    }
    /**
     * Second row of the list. Its action selects the parent scan, which takes the user from a
     * batch preview back to the combined results.
     */
    private val resultsHeading = sharedResultRow {
        val state = resultsHeadingState.value
        DuplicateResultsSectionHeading(
            state.showingBatch,
            state.running,
            state.empty,
            { DuplicateScanSession.select(state.parentId) },
            true
        )
    }
    /**
     * Model whose state LiveData is currently observed. observeSelected compares it by identity to
     * decide whether to switch subscriptions.
     */
    private var observedModel: DuplicateFinderViewModel? = null
    /**
     * Set by observeSelected and cleared in onDestroyView. updatePartialResults calls it to redraw
     * once partial results arrive.
     */
    private var renderState: ((DuplicateFinderViewModel.State) -> Unit)? = null
    private var resultAds: GridNativeAds? = null
    /**
     * Together with lastRunning and lastKeeps, remembers the last render so rows is refreshed only
     * when something it shows has changed.
     */
    private var lastBusy = false
    private var lastRunning = false
    /**
     * Parent id that owns the review preview in DuplicateScanSession, or -1 when none. Before
     * another parent takes ownership, the old preview is cleared.
     */
    private var previewOwner = -1L
    /**
     * Last input snapshot used to load partial results. An equal snapshot skips the reload.
     */
    private var partialSignature: Any? = null
    /**
     * Raised whenever partial results are thrown away or a new load starts. A load callback that
     * captured an older value is ignored.
     */
    private var partialGeneration = 0
    private var partialGroups: List<List<Entry>> = emptyList()
    private var partialKeeps: Set<String> = emptySet()
    /**
     * Blocks repeated taps on "Find duplicates again" while a rerun request is in flight.
     */
    private var rerunPending = false
    /**
     * DuplicateCompareActivity may return a "recycledId" extra. Only a value of 0 or more is
     * reported to the session as removed; missing data or the -1 default changes nothing.
     */
    private val compare = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getLongExtra("recycledId", -1L)
            ?.takeIf { it >= 0 }
            ?.let(DuplicateScanSession::removed)
    }

    /**
     * The cast expects the bottom sheet dialog to be a ComponentDialog. The callback is always
     * enabled and tied to the fragment's lifecycle, so Back always goes through finishMinimize
     * instead of closing the dialog directly.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = (super.onCreateDialog(savedInstanceState) as ComponentDialog).apply {
        onBackPressedDispatcher.addCallback(this@DuplicateFinderSheet, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finishMinimize()
        })
    }

    /**
     * Back steps out in stages. If a batch is selected, the parent scan is selected and the sheet
     * stays open. Otherwise, on Android 13+ without notification permission, the permission is
     * requested and its callback closes the sheet. In every other case the sheet closes. Example:
     * viewing batch 12 of parent 7, the first Back selects 7 and the second closes. The isAdded
     * check covers clicks that arrive after the fragment is detached.
     */
    private fun finishMinimize() {
        if (!isAdded) return
        val parentId = batchParentId()
        if (DuplicateScanSession.selectedId() != parentId) {
            DuplicateScanSession.select(parentId)
        } else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else dismiss()
    }
    /**
     * Resolved on every access from the current selection, so it can point at a different model
     * after the selection changes. Code that must stay with one model copies it into a local
     * first, such as currentModel. It needs an attached activity.
     */
    private val model get() = DuplicateScanSession.model(requireActivity().application)

    /**
     * Groups now on screen, one list of entries per group. renderState assigns it and the rows
     * adapter reads it.
     */
    var groups: List<List<Entry>> = emptyList()
    /**
     * Runs parallel to groups: index i holds the recommended entry for group i, or null. It is
     * rebuilt when the groups list changes identity and after quality analysis.
     */
    private var recommended: List<Entry?> = emptyList()
    /**
     * Copy of the keep keys at the last full refresh of rows.
     */
    private var lastKeeps: Set<String> = emptySet()
    // Horizontal scroll state of each group's version strip, by group key.
    private val horizontalPositions = LinkedHashMap<String, Parcelable?>()
    /**
     * One group row. members is a horizontal list reused across binds. key names the group so its
     * sideways scroll position can be saved and restored.
     */
    private inner class GroupHolder(val column: LinearLayout) : RecyclerView.ViewHolder(column) {
        var key = ""
        val members = RecyclerView(column.context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = null
            // With no view cache, cards scrolled off screen go straight to the pool, which
            // triggers onViewRecycled and frees their images and compositions.
            setItemViewCacheSize(0)
            contentDescription = "Swipe duplicate versions left or right"
        }

        // Stores the sideways layout state under the current key. It does nothing when the holder
        // was never bound (empty key) or has no children, so an empty state never overwrites a
        // saved one.
        fun savePosition() {
            if (key.isNotEmpty() && members.childCount > 0)
                horizontalPositions[key] = members.layoutManager?.onSaveInstanceState()
        }
    }

    /**
     * Container for one version card; the inner adapter gives it a width of 280 dp.
     */
    private class Holder(val column: LinearLayout) : RecyclerView.ViewHolder(column)

    // A single-row adapter that hosts shared Compose content inside the results list.
    private fun sharedResultRow(
        content: @Composable () -> Unit
    ) = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Always exactly one row.
         */
        override fun getItemCount() = 1

        /**
         * The composable is set once, when the holder is created. It reads Compose state directly
         * and recomposes by itself, so binding has nothing to do.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(ComposeView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT)
                setContent(content)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }

    /**
     * One row per group. Stable ids use the smallest media id in the group, so every group must be
     * non-empty. Example: media ids 42, 17 and 90 give item id 17.
     */
    private val rows = object : RecyclerView.Adapter<GroupHolder>() {
        init { setHasStableIds(true) }
        override fun getItemId(position: Int) = groups[position].minOf { it.media.id }
        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, type: Int) = GroupHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(12), dp(8), dp(16))
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT)
        })

        // Saves the scroll position before the inner adapter is detached, then disposes the header
        // composition and removes every child, so the next bind starts from an empty column.
        override fun onViewRecycled(holder: GroupHolder) {
            holder.savePosition()
            holder.members.adapter = null
            holder.column.clearGroupChrome()
        }

        // Rebuilds the whole column on every bind: the group header composable, the horizontal
        // version strip, and the keep-all button.
        override fun onBindViewHolder(holder: GroupHolder, index: Int) {
            // Saves under the previous key before the key below is replaced.
            holder.savePosition()
            val group = groups[index]; val column = holder.column
            val parentId = DuplicateScanSession.selectedId()
            // Joins the selected scan id with the smallest fingerprint key, so saved positions do
            // not carry over between scans or batches. Example: scan 7 with keys "a1" and "b2"
            // gives "7:a1".
            holder.key = "$parentId:${group.minOf { it.fingerprint.key }}"
            column.clearGroupChrome()
            val size = groups.size
            // With metadata rules, each entry after the first is compared with the first one, and
            // media types outside 1..3 are passed as 0. Repeated reasons are dropped before
            // joining with " · ". Example: if entries 2 and 3 both give "Same name", it appears
            // once.
            val reasonText = if (model.scanOptions.usesMetadataRules) {
                group.drop(1).flatMap { entry ->
                    val first = group.first()
                    val firstType = first.media.mediaType
                    val entryType = entry.media.mediaType
                    DuplicateMatchGroups.reasons(
                        DuplicateMatchGroups.Item(Unit, first.media.nameRaw,
                            if (firstType in 1..3) firstType else 0, first.fingerprint),
                        DuplicateMatchGroups.Item(Unit, entry.media.nameRaw,
                            if (entryType in 1..3) entryType else 0, entry.fingerprint),
                        model.scanOptions.needsContent,
                        true
                    )
                }.distinct().joinToString(" · ") + " · Choose which files to keep"
            } else if (model.scanOptions.nameAndSize) {
                "Same filename and byte size · Content not compared"
            } else {
                "Likely matches · Choose which versions to keep"
            }
            // Compare appears only for two or more entries that are all images or all videos.
            // "stacked" is the negation of all-portrait: one square or wide item makes it true.
            // The enabled flag reflects busy as of this bind.
            val compareButton = if (group.size >= 2 &&
                (group.all { it.media.isImage } || group.all { it.media.isVideo })) {
                button("Compare") {
                    val medias = group.map { it.media }
                    val portrait = group.all { it.fingerprint.height > it.fingerprint.width }
                    compare.launch(
                        DuplicateCompareActivity.createIntent(
                            requireContext(),
                            DuplicateScanSession.selectedId(),
                            medias,
                            model.state.value?.running == true
                        ).putExtra("stacked", !portrait)
                    )
                }.apply { isEnabled = model.state.value?.busy != true }
            } else null
            // The title starts empty; the header composable fills it through its label callback.
            val reason = text(reasonText, 12f)
            val title = text("", 18f)
            // The tag lets clearGroupChrome find this view and dispose it. The strategy also
            // disposes it on detach or on release from the pool.
            column.addView(ComposeView(column.context).apply {
                tag = "duplicate.shared.group.header"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    // index + 1 is shown as the group's 1-based position out of size groups.
                    DuplicateResultGroupHeader(
                        index + 1,
                        size,
                        group.size,
                        Modifier,
                        false,
                        { label, placement -> AndroidView({ title.apply { text = label } }, placement) },
                        { compareButton?.let { button -> AndroidView({ button }) } },
                        { AndroidView({ reason }, Modifier.fillMaxWidth()) }
                    )
                }
            }, LinearLayout.LayoutParams(-1, -2))
            // A new inner adapter is made on each bind and captures this group.
            // bindingAdapterPosition is the position inside rows, not inside the ConcatAdapter, so
            // it matches the groups index that recommended uses.
            holder.members.adapter = object : RecyclerView.Adapter<Holder>() {
                override fun getItemCount() = group.size

                override fun onCreateViewHolder(parent: ViewGroup, type: Int) = Holder(LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = RecyclerView.LayoutParams(dp(280), RecyclerView.LayoutParams.WRAP_CONTENT)
                })

                // A recycled card releases its Glide requests and its composition.
                override fun onViewRecycled(version: Holder) = clearVersionCard(version.column)

                override fun onBindViewHolder(version: Holder, position: Int) {
                    clearVersionCard(version.column)
                    bindVersion(version.column, group, holder.bindingAdapterPosition, group[position])
                }
            }
            column.addView(holder.members, LinearLayout.LayoutParams(-1, -2))
            // Restores the saved sideways state once the adapter is attached. Without a saved
            // entry the strip starts at its first card.
            horizontalPositions[holder.key]?.let { holder.members.layoutManager?.onRestoreInstanceState(it) }
            // Choosing null keeps every version in the group. The button is enabled only when the
            // state is neither busy nor running, and when there is no state yet.
            column.addView(button(if (group.size == 2) "Keep both" else "Keep all in this group") {
                model.choose(group, null)
            }.apply { isEnabled = model.state.value?.let { !it.busy && !it.running } ?: true })
        }
    }

    /**
     * Converts using the screen density, and toInt drops the fraction. Example: at density 2.75,
     * dp(8) is 22 px.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun text(value: String, size: Float = 14f) = TextView(requireContext()).apply {
        text = value; textSize = size; setPadding(0, dp(4), 0, dp(4))
    }
    /**
     * The outlined look comes from passing the theme attribute as the default style.
     */
    private fun button(value: String, action: () -> Unit) = MaterialButton(requireContext(), null,
        R.attr.materialButtonOutlinedStyle).apply {
        text = value; isAllCaps = false; setOnClickListener { action() }
    }
    private lateinit var cancel: Button
    private lateinit var pause: Button
    private lateinit var scanAgain: Button
    private lateinit var review: Button
    private lateinit var allowancePro: Button
    private lateinit var close: Button
    private lateinit var done: Button

    /**
     * Returns the selected request's parentId, or the selected id itself when no request matches
     * or its parentId is null. If the result equals selectedId, a top-level scan is shown; any
     * other result means a batch preview.
     */
    private fun batchParentId(): Long {
        val selected = DuplicateScanSession.selectedId()
        return DuplicateScanSession.all().firstOrNull { it.id == selected }?.parentId ?: selected
    }

    /**
     * Walks the view tree recursively and clears the Glide request on every ImageView.
     */
    private fun clearImages(view: View) {
        if (view is ImageView) Glide.with(view.context.applicationContext).clear(view)
        if (view is ViewGroup) repeat(view.childCount) { clearImages(view.getChildAt(it)) }
    }

    /**
     * Rounded panel in the surface-container theme color, used behind the status text.
     */
    private fun resultPanel() = GradientDrawable().apply {
        cornerRadius = dp(16).toFloat()
        setColor(MaterialColors.getColor(View(requireContext()), R.attr.colorSurfaceContainer))
    }

    /**
     * Disposes the header composition before its view is removed.
     */
    private fun LinearLayout.clearGroupChrome() {
        findViewWithTag<ComposeView>("duplicate.shared.group.header")?.disposeComposition()
        removeAllViews()
    }

    /**
     * Clears the images first, then disposes the composition, then removes the views.
     */
    private fun clearVersionCard(column: LinearLayout) {
        clearImages(column)
        column.findViewWithTag<ComposeView>("duplicate.shared.version")?.disposeComposition()
        column.removeAllViews()
    }

    /**
     * Builds one version card: a thumbnail, a title that copies the name, an overflow menu with
     * Rename, a details column and a keep button, all placed by the DuplicateVersionLayout
     * composable. groupIndex indexes recommended.
     */
    private fun bindVersion(col: LinearLayout, group: List<Entry>, groupIndex: Int, entry: Entry) {
        val card = FrameLayout(requireContext())
        val image = ImageView(requireContext())
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        val open = View.OnClickListener { openVersion(entry, image, group) }
        image.setOnClickListener(open)
        card.setOnClickListener(open)
        card.contentDescription = "Open ${entry.media.nameRaw}"
        card.isFocusable = true
        image.contentDescription = "${if (entry.media.isImage) "View" else "Play"} ${entry.media.nameRaw}"
        image.isFocusable = true
        image.isEnabled = model.state.value?.busy != true
        // Thumbnail by type: the media thumbnail for PDFs, the document-kind icon for other
        // documents (with a generic file icon as fallback), a play icon for audio, and a
        // Glide-loaded frame for everything else.
        if (entry.media.isPdf) {
            image.setMediaThumbnail(entry.media)
        } else if (DocumentViewerIntents.isDocument(entry.media)) {
            image.scaleType = ImageView.ScaleType.CENTER_INSIDE
            val kind = DocumentKind.of(entry.media.mimeType, entry.media.nameRaw)
            image.setImageResource(kind?.icon ?: R.drawable.ic_file_text)
        } else if (entry.media.isAudio) {
            image.setImageResource(android.R.drawable.ic_media_play)
        } else {
            // Glide's frame takes microseconds. Duration in ms × 500 is half the duration in µs,
            // so the middle frame is shown. Example: 8000 ms gives 4,000,000 µs, which is 4 s.
            Glide.with(this)
                .load(entry.media.uri)
                .frame(entry.fingerprint.duration * 500L)
                .override(dp(280), dp(210))
                .into(image)
        }
        // Falls back to name when nameRaw is null.
        val name = entry.media.nameRaw ?: entry.media.name
        val title = text(name).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            contentDescription = "Copy filename $name"
            isClickable = true
            isFocusable = true
            // Copies the displayed name to the clipboard and confirms through
            // DuplicateScanCompletion.
            setOnClickListener {
                (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Filename", name))
                DuplicateScanCompletion.success("Filename copied")
            }
        }
        val more = ImageButton(requireContext()).apply {
            setImageResource(R.drawable.ic_more)
            setBackgroundColor(0)
            imageTintList = ColorStateList.valueOf(MaterialColors.getColor(this, R.attr.colorOnSurface))
            contentDescription = "File actions for $name"
            setOnClickListener { anchor ->
                val menu = PopupMenu(requireContext(), anchor)
                // Rename stays in the menu but is disabled while busy or running. The session is
                // told about a rename only when a new name comes back.
                val rename = menu.menu.add("Rename")
                rename.isEnabled = model.state.value?.busy != true && model.state.value?.running != true
                menu.setOnMenuItemClickListener {
                    SelectionActions.renameMediaWithResult(this@DuplicateFinderSheet, listOf(entry.media)) { newName ->
                        if (newName != null) DuplicateScanSession.renamed(entry.media.id, newName)
                    }
                    true
                }
                menu.show()
            }
        }
        val fingerprint = entry.fingerprint
        val details = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setOnClickListener(open)
        }
        // Uses the folder path, then the folder name, then an empty string. Middle ellipsis keeps
        // both the start and the end of a long path.
        val folder = entry.media.folderPath ?: entry.media.folderName ?: ""
        details.addView(text(folder, 12f).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.MIDDLE
        })
        // When content metadata exists (not metadata-only and not a document): audio shows whole
        // seconds and size; photos and videos show dimensions and size, then a second line with
        // "Photo" or the video's seconds, plus a Recommended marker when this entry is
        // recommended[groupIndex]. Integer division turns 2500 ms into "2s". Otherwise only the
        // size is shown.
        val summary = if (!model.scanOptions.metadataOnly && !DocumentViewerIntents.isDocument(entry.media)) {
            if (fingerprint.audio) {
                "Audio · ${fingerprint.duration / 1000}s · ${Formatter.formatFileSize(requireContext(), fingerprint.size)}"
            } else {
                val kind = if (entry.media.isVideo) "${fingerprint.duration / 1000}s" else "Photo"
                "${fingerprint.width} × ${fingerprint.height} · ${Formatter.formatFileSize(requireContext(), fingerprint.size)}\n" +
                    kind + if (entry == recommended[groupIndex]) " · Recommended" else ""
            }
        } else {
            Formatter.formatFileSize(requireContext(), fingerprint.size)
        }
        details.addView(text(summary, 12f), LinearLayout.LayoutParams(-1, -2))
        model.keeperReason(entry)?.let { details.addView(text("Recommended: $it", 12f)) }
        model.qualitySamples[fingerprint.key]?.let { details.addView(text(it, 12f)) }
        // While running, keep status comes from the partial keep keys, otherwise from the model.
        // The label and the button text below use the same rule, so they agree.
        details.addView(text(if ((if (model.state.value?.running == true) partialKeeps else model.keeps)
                .contains(fingerprint.key)) "Kept" else "Copy to delete", 13f))
        val keep = button(if ((if (model.state.value?.running == true) partialKeeps else model.keeps)
                .contains(fingerprint.key)) "✓ Keep" else "Keep instead") {
            model.choose(group, entry)
        }
        keep.isEnabled = model.state.value?.busy != true && model.state.value?.running != true
        keep.isSelected = model.keeps.contains(fingerprint.key)
        keep.contentDescription = "Keep $name"
        // The theme color is resolved on the native side and passed into the composable as its
        // background.
        val background = Color(MaterialColors.getColor(card, R.attr.colorSurfaceContainer))
        // The tag lets clearVersionCard find this view and dispose it.
        card.addView(ComposeView(card.context).apply {
            tag = "duplicate.shared.version"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                DuplicateVersionLayout(
                    background,
                    Modifier.fillMaxWidth(),
                    PaddingValues(4.dp, 8.dp, 4.dp),
                    { AndroidView({ image }, Modifier.fillMaxSize()) },
                    { AndroidView({ title }, Modifier.fillMaxWidth()) },
                    { AndroidView({ more }, Modifier.size(48.dp)) },
                    { AndroidView({ details }, Modifier.fillMaxWidth()) },
                    { AndroidView({ keep }) }
                )
            }
        }, FrameLayout.LayoutParams(-1, -2))
        col.addView(card, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Does nothing while busy. Non-PDF documents open in the document viewer and return. PDFs
     * refresh their thumbnail and then continue, like other media, to the group viewer. The
     * app-wide viewer selection is reset first, and the running flag is passed along.
     */
    private fun openVersion(entry: Entry, image: ImageView, group: List<Entry>) {
        if (model.state.value?.busy == true) return
        if (entry.media.isPdf) {
            image.setMediaThumbnail(entry.media)
        } else if (DocumentViewerIntents.isDocument(entry.media)) {
            startActivity(DocumentViewerIntents.create(requireContext(), entry.media))
            return
        }
        App.viewerMultiSelectActive = false
        App.viewerSelectedMediaIds.clear()
        startActivity(
            DuplicateGroupNavigation.individualIntent(
                requireContext(),
                DuplicateScanSession.selectedId(),
                group,
                entry.media,
                model.state.value?.running == true
            )
        )
    }

    /**
     * Builds the layout in code: a vertical root holding a toolbar at action-bar height, a
     * weighted content area and a footer. The lateinit views assigned here are used by
     * renderState, which the fragment lifecycle only calls after this method.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(16))
        }

        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
        }

        val footer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), dp(16))
        }

        val typed = TypedValue()
        // Takes the height from the theme's actionBarSize and falls back to 56 dp.
        val headerHeight = if (requireContext().theme.resolveAttribute(R.attr.actionBarSize, typed, true)) {
            TypedValue.complexToDimensionPixelSize(
                typed.data,
                resources.displayMetrics
            )
        } else {
            dp(56)
        }

        val header = MaterialToolbar(requireContext()).apply {
            id = R.id.toolbar
            ExpandedHeaderActions.applyPageBackground(this)
            setNavigationIcon(R.drawable.ic_go_back)
            navigationContentDescription = "Back"
            setNavigationOnClickListener { finishMinimize() }
            // The plus action opens DuplicateFoldersSheet. The tag check keeps a second copy from
            // stacking on top of an open one.
            menu.add("New duplicate scan").apply {
                setIcon(R.drawable.ic_plus)
                setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
                icon?.setTint(
                    MaterialColors.getColor(
                        requireContext(),
                        R.attr.colorOnSurface,
                        android.graphics.Color.WHITE
                    )
                )
                setOnMenuItemClickListener {
                    if (parentFragmentManager.findFragmentByTag("duplicate-folders") == null) {
                        DuplicateFoldersSheet().show(
                            parentFragmentManager,
                            "duplicate-folders"
                        )
                    }
                    true
                }
            }
            // Compose header inside the toolbar, driven by scanTitle and scanTotals. Tapping the
            // totals opens the showScanTotals dialog.
            addView(
                ComposeView(context).apply {
                    setViewCompositionStrategy(
                        ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                    )
                    setContent {
                        SharedAndroidTheme(this) {
                            DuplicateResultsHeader(
                                scanTitle.value,
                                scanTotals.value,
                                ::showScanTotals,
                                Modifier.fillMaxWidth()
                            )
                        }
                    }
                },
                Toolbar.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL)
            )
        }
        root.addView(header, LinearLayout.LayoutParams(-1, headerHeight))
        // Weight 1 with zero height lets the content fill the space between header and footer.
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(
            footer,
            LinearLayout.LayoutParams(-1, -2)
        )
        resultsFooter = footer

        status = text("", 14f).apply {
            setPadding(
                dp(12),
                dp(8),
                dp(12),
                dp(8)
            )
            background = resultPanel()
        }
        content.addView(status)
        matchingInfo = text("", 12f)
        content.addView(matchingInfo)
        qualityButton = button("Analyze quality (optional)", ::analyzeQualityClicked)
        content.addView(qualityButton)
        // Ads are created for each view. Their refresh callback rebuilds the batch rows, and
        // onDestroyView closes them.
        resultAds = GridNativeAds(requireContext(), AdPlacement.DUPLICATE_RESULTS, ::onResultAdsRefresh)
        val list = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            // Order matters: strip at 0, heading at 1, groups from 2. The strip's scroll-to-1
            // depends on it.
            adapter = ConcatAdapter(batchStrip, resultsHeading, rows)
            resultList = this
            id = R.id.recyclerView
            // The footer hides while scrolling down and comes back while scrolling up; dy of 0
            // leaves it as it is. observeSelected also shows it again when the model changes.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) footer.visibility = View.GONE
                    else if (dy < 0) footer.visibility = View.VISIBLE
                }
            })
        }
        content.addView(
            FrameLayout(requireContext()).apply {
                addView(
                    list,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // Fast scroller laid over the right edge of the list, 48 dp wide.
                addView(
                    MediaFastScrollView(context).apply {
                        alwaysShowWhenScrollable = true
                    },
                    FrameLayout.LayoutParams(
                        dp(48),
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.RIGHT
                    )
                )
            },
            LinearLayout.LayoutParams(
                -1,
                0,
                1f
            )
        )
        // Hidden until renderState finds the scan size above the free allowance.
        allowancePro = button("obvoTo Pro · Coming soon") {
            showProAllowance()
        }.apply {
            contentDescription = "View unlimited duplicate scans with obvoTo Pro"
            visibility = View.GONE
        }
        footer.addView(
            allowancePro,
            LinearLayout.LayoutParams(-1, -2)
        )
        // Destructive colors; renderState sets the copy count and size in the text.
        review = button("Delete") { reviewCopies() }
            .apply {
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.action_delete)
                )
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.on_destructive_action
                    )
                )
            }
        // Cancels the selected scan.
        cancel = button("Stop") { DuplicateScanSession.cancelSelected() }.apply {
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.action_stop))
            setTextColor(ContextCompat.getColor(requireContext(), R.color.on_destructive_action))
        }
        pause = button("Pause scan", ::pauseOrResume)
        scanAgain = button("Find duplicates again", ::rerunScan)
        close = button("Close") { finishMinimize() }
        done =
            button("Done") { markDoneAndClose() }.apply {
                backgroundTintList = ColorStateList.valueOf(
                    MaterialColors.getColor(this, R.attr.colorPrimary)
                )
                setTextColor(
                    MaterialColors.getColor(
                        this,
                        R.attr.colorOnPrimary
                    )
                )
            }
        val hint = text("Done marks reviewed; Close leaves it for later.", 12f).apply { gravity = Gravity.CENTER }
        // The footer composable places these native buttons and uses showStopAction and
        // showPauseAction to decide which ones appear.
        footer.addView(ComposeView(footer.context).apply {
            tag = "duplicate.shared.results.actions"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DuplicateResultsActions(
                    showStopAction.value,
                    showPauseAction.value,
                    Modifier,
                    { AndroidView({ cancel }, it) },
                    { AndroidView({ pause }, it) },
                    { AndroidView({ scanAgain }, it) },
                    { AndroidView({ review }, it) },
                    { AndroidView({ close }, it) },
                    { AndroidView({ done }, it) },
                    { AndroidView({ hint }, it) }
                )
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // Only the left and right system-bar insets become padding; top and bottom stay 0. The
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, 0, insets.right, 0)
            windowInsets
        }
        return root
    }

    /**
     * Toggles on the paused flag. Resuming first needs file access and shows the session's
     * unavailable message if the resume is refused.
     */
    private fun pauseOrResume() {
        val paused = model.state.value?.paused == true
        if (paused) {
            if (!FileAccessPrompt.requireAccess(requireContext(), "resuming this scan")) return
            if (!DuplicateScanSession.resumeSelected()) {
                Toast.makeText(requireContext(), DuplicateScanSession.unavailableMessage(requireContext()), Toast.LENGTH_LONG).show()
            }
        } else {
            DuplicateScanSession.pauseSelected()
        }
    }

    /**
     * The flag and the disabled button keep taps from repeating. The callback always clears the
     * flag, but it touches views only when the view still exists. It then re-enables the button
     * unless busy and shows any error.
     */
    private fun rerunScan() {
        if (rerunPending) return
        if (!FileAccessPrompt.requireAccess(requireContext(), "finding duplicates")) return
        rerunPending = true
        scanAgain.isEnabled = false
        DuplicateScanSession.rerun(requireActivity().application, DuplicateScanSession.selectedId()) { error ->
            rerunPending = false
            if (view != null) {
                scanAgain.isEnabled = model.state.value?.busy != true
                error?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * If markDone returns false, the sheet stays open.
     */
    private fun markDoneAndClose() {
        if (DuplicateScanSession.markDone(DuplicateScanSession.selectedId())) {
            finishMinimize()
        }
    }

    /**
     * Forces full screen once the dialog views exist: the window and the sheet match their parent,
     * and the behavior is expanded, not draggable, skips collapsed and is capped at the screen
     * size. Corners are set to 0, and insets are requested again so the root's listener runs.
     */
    override fun onStart() {
        super.onStart(); dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.findViewById<View>(app.iso.gk.R.id.design_bottom_sheet)?.let { sheet ->
            sheet.layoutParams = sheet.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            BottomSheetBehavior.from(sheet).apply {
                maxWidth = resources.displayMetrics.widthPixels
                maxHeight = resources.displayMetrics.heightPixels
                skipCollapsed = true
                isDraggable = false
                state = BottomSheetBehavior.STATE_EXPANDED
            }
            (sheet.background as? MaterialShapeDrawable)?.let {
                it.shapeAppearanceModel =
                    it.shapeAppearanceModel
                        .toBuilder()
                        .setAllCornerSizes(0f)
                        .build()
            }
            ViewCompat.requestApplyInsets(sheet)
        }
    }

    /**
     * Subscribes to session changes, which drive observeSelected. After that it starts a scan when
     * input was given and the model is uninitialized or covers a different scope.
     */
    override fun onViewCreated(v: View, s: Bundle?) {
        // Always updates the title, but rebinds only when the model identity has changed. It then
        // stops the old model's quality analysis, removes its observers and builds a new render
        // lambda.
        fun observeSelected() {
            scanTitle.value = DuplicateScanSession.label
            if (observedModel === model) return
            resultsFooter?.visibility = View.VISIBLE
            observedModel?.cancelQualityAnalysis()
            observedModel?.state?.removeObservers(viewLifecycleOwner)
            observedModel = model
            renderState = { state ->
                matchingInfo.text = when {
                    model.scanOptions.nameOrSize && !model.scanOptions.combined ->
                        "Same name or same size · Contents are not compared."
                    model.scanOptions.combined ->
                        "Content, name, and size checked together · Any match is included. Review the match reason before choosing keepers."
                    model.scanOptions.nameAndSize ->
                        "Same name + same size · Contents are not compared."
                    else ->
                        "Same content · Photo/video recommendations use resolution. Audio starts with the larger file; listen before choosing."
                }
                qualityButton.visibility = if (!state.running && state.groups.isNotEmpty()) View.VISIBLE else View.GONE
                qualityButton.isEnabled = !state.busy && !model.analyzingQuality
                qualityButton.text = if (model.analyzingQuality) "Analyzing samples…" else "Analyze quality (optional)"
                val shown = if (state.running && DuplicateScanSession.selectedId() == batchParentId()) partialGroups
                else state.groups
                if (state.completed && isResumed) {
                    v.post {
                        if (isResumed) DuplicateScanSession.markReviewed(DuplicateScanSession.selectedId())
                    }
                }
                status.text = if (state.running) {
                    val likely = shown.sumOf { (it.size - 1).coerceAtLeast(0) }
                    state.message.substringBefore(" · ${state.likelyCopies} likely duplicates so far") + "\n" +
                        maxOf(state.likelyCopies, likely) + " likely duplicates"
                } else {
                    state.message
                }
                scanTotals.value = currentScanTotals()
                val allowance = ReleaseCapabilities.limits.duplicateBytes
                allowancePro.visibility =
                    if (allowance != null && (model.sizeSummary?.bytes ?: 0L) > allowance) View.VISIBLE else View.GONE
                val changed = !(groups == shown && lastRunning == state.running && lastBusy == state.busy &&
                    lastKeeps == model.keeps)
                if (groups !== shown) {
                    val currentModel = model
                    recommended = shown.map(currentModel::recommended)
                }
                groups = shown
                lastRunning = state.running
                lastBusy = state.busy
                if (changed) {
                    lastKeeps = model.keeps.toSet()
                    rows.notifyDataSetChanged()
                }
                val keeps = if (state.running) partialKeeps else model.keeps
                val copies = groups.asSequence().flatten().filter { !keeps.contains(it.fingerprint.key) }
                val batch = DuplicateScanSession.selectedId() != batchParentId()
                review.text = "Delete ${if (batch) "" else "all "}${copies.count()} copies" +
                    "${if (batch) " from this batch" else ""} · " +
                    Formatter.formatFileSize(requireContext(), copies.sumOf { it.media.size })
                updateBatchRows()
                review.isEnabled = !state.running && !state.busy && copies.any()
                showStopAction.value = state.busy || state.running || DuplicateScanSession.selectedQueued()
                showPauseAction.value = state.running
                pause.text = when {
                    state.resumeQueued -> "Queued to resume"
                    state.paused -> "Resume scan"
                    state.pausing -> "Saving…"
                    else -> "Pause scan"
                }
                pause.isEnabled = !state.pausing && !state.resumeQueued
                done.isEnabled = !state.running && !state.busy &&
                    DuplicateScanSession.request(DuplicateScanSession.selectedId(), false)?.finished == true
                scanAgain.isEnabled = !state.busy && !rerunPending
                isCancelable = true
                close.isEnabled = true
            }
            // Partial state is reset before the new model is observed, so the first render cannot
            // show the previous scan's partial groups.
            partialSignature = null
            partialGroups = emptyList()
            partialKeeps = emptySet()
            // Each state change refreshes partial results first and then renders.
            model.state.observe(viewLifecycleOwner) { state ->
                updatePartialResults()
                renderState?.invoke(state)
            }
        }

        // Any session change rebuilds the batch strip, may switch the observed model and refreshes
        // partial results.
        DuplicateScanSession.changes.observe(viewLifecycleOwner) {
            updateBatchRows()
            observeSelected()
            updatePartialResults()
        }
        val selected = input
        // Starts only with input and when the model is uninitialized or covers a different scope.
        // The label defaults to "Media", and a refused start shows a toast.
        if (selected != null && (!model.initialized || !DuplicateScanSession.sameScope(selected))) {
            val label = arguments?.getString("label") ?: "Media"
            if (!DuplicateScanSession.start(requireActivity().application, selected, label)) {
                Toast.makeText(requireContext(), DuplicateScanSession.unavailableMessage(requireContext()), Toast.LENGTH_LONG).show()
            }
        }
        // Without input and without an initialized model there is nothing to show, so the user is
        // told to reopen.
        if (!model.initialized && selected == null) status.text = "Reopen Find duplicates to start a scan."
        input = null
    }

    /**
     * Detaches the adapter so holders are released and closes the ads. It clears the review
     * preview and raises partialGeneration so pending loads are dropped. The Compose state holders
     * are reset because the adapters that read them are properties and outlive the view.
     */
    override fun onDestroyView() {
        observedModel?.cancelQualityAnalysis(); resultList?.adapter = null; resultList = null
        resultsFooter = null
        resultsHeadingState.value = ResultsHeadingState()
        showStopAction.value = false
        showPauseAction.value = false; resultAds?.close(); resultAds = null
        batchStripState.value = BatchStripState()
        DuplicateScanSession.clearReviewPreview(previewOwner); previewOwner = -1L
        partialGeneration++; partialSignature = null; partialGroups = emptyList()
        partialKeeps = emptySet()
        renderState = null; observedModel = null
        horizontalPositions.clear(); groups = emptyList(); recommended = emptyList(); lastKeeps = emptySet()
        super.onDestroyView()
    }

    /**
     * Each time the sheet resumes, the selected scan is marked as reviewed.
     */
    override fun onResume() {
        super.onResume()
        DuplicateScanSession.markReviewed(DuplicateScanSession.selectedId())
    }

    /**
     * Opens ProSheet only when the manager's state is not saved and no sheet with that tag exists.
     */
    fun showProAllowance() {
        val manager =
            parentFragmentManager
        if (!manager.isStateSaved &&
            manager.findFragmentByTag(
                "obvoto-pro"
            ) == null
        ) {
            ProSheet().show(
                manager,
                "obvoto-pro"
            )
        }
    }

    /**
     * With no summary, shows "Calculating size…" while running or uninitialized, and "Size
     * unavailable" otherwise. With one, it shows a Resumed or Scan size label and locale-grouped
     * counts. Example: 1 file of 2048 bytes reads "1 file · 2,048 bytes" with comma grouping.
     */
    private fun currentScanTotals(): DuplicateScanTotals {
        val summary = model.sizeSummary
            ?: return DuplicateScanTotals(
                if (model.state.value?.running == true || !model.initialized) "Calculating size…"
                else "Size unavailable"
            )
        val numbers = NumberFormat.getIntegerInstance()
        val size = "${if (model.isResumedSizeSummary) "Resumed" else "Scan size"} " +
            Formatter.formatFileSize(requireContext(), summary.bytes)
        val filesAndBytes = "${numbers.format(summary.files)} ${if (summary.files == 1) "file" else "files"} · " +
            "${numbers.format(summary.bytes)} bytes"
        return DuplicateScanTotals(size, filesAndBytes)
    }

    /**
     * Lists the totals, the allowance, unknown-size files and the limit notes, one per line. The
     * ProSheet button appears only when the size exceeds the allowance.
     */
    fun showScanTotals() {
        val summary = model.sizeSummary
        val allowance = ReleaseCapabilities.limits.duplicateBytes
        val exceeds = summary != null && allowance != null && summary.bytes > allowance
        val totals = currentScanTotals()
        val message = buildList {
            add(totals.size)
            totals.filesAndBytes?.let { add(it) }
            if (allowance != null) add("Free allowance: ${Formatter.formatFileSize(requireContext(), allowance)}")
            if (summary != null && summary.unknownSizes > 0) add("${summary.unknownSizes} files have unknown size")
            if (exceeds) add("Exceeds the free allowance. Pro offers unlimited scans.")
            if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) add("Scans are not blocked during testing")
        }.joinToString("\n")
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Scan totals")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
        if (exceeds) builder.setNeutralButton("obvoTo Pro") { _, _ -> showProAllowance() }
        builder.show()
    }

    /**
     * Copies the model into a local. The callback applies only if the view exists and the same
     * model is still selected; then it rebuilds recommended and redraws the rows.
     */
    private fun analyzeQualityClicked() {
        qualityButton.isEnabled = false
        qualityButton.text = "Analyzing samples…"
        val currentModel = model
        currentModel.analyzeQuality {
            if (view != null && model === currentModel) {
                recommended = groups.map(currentModel::recommended)
                rows.notifyDataSetChanged()
                qualityButton.isEnabled = true
                qualityButton.text = "Analyze quality (optional)"
            }
        }
    }

    /**
     * Ignored once the view is gone.
     */
    private fun onResultAdsRefresh() { if (view != null) updateBatchRows() }

    /**
     * On a parent scan it lists the child batches without their " · All batches" summaries; a
     * batch preview lists none. The count is the group count once history is loaded, otherwise
     * matchCount. The name is the text before " · Batch " and after the last '/', so "DCIM/Camera
     * · Batch 2" gives "Camera". Largest count first.
     */
    private fun updateBatchRows() {
        val parentId = batchParentId()
        val preview = DuplicateScanSession.selectedId() != parentId
        val batches = if (preview) emptyList() else DuplicateScanSession.all()
            .filter { it.parentId == parentId && !it.label.endsWith(" · All batches") }
            .map { request ->
                val state = request.model.state.value
                val keyCount = if (request.historyLoaded) state?.groups?.size ?: 0 else state?.matchCount ?: 0
                val batchName = request.label.substringBefore(" · Batch ").substringAfterLast('/')
                DuplicateResultBatch(
                    request.id.toString(),
                    batchName,
                    "Open batch ${request.label}",
                    keyCount,
                    state?.busy == true
                )
            }.sortedByDescending { it.count }
        val unified = DuplicateResultAdRows.build(
            batches.size,
            groups.isNotEmpty(),
            resultAds?.enabled == true,
            resultAds?.omitted.orEmpty()
        )
        batchStripState.value = BatchStripState(batches, unified)
        resultsHeadingState.value = ResultsHeadingState(
            parentId = parentId,
            showingBatch = preview,
            running = model.state.value?.running == true,
            empty = groups.isEmpty()
        )
    }

    /**
     * Partial results apply only while the parent is selected and running. Otherwise the preview
     * and the partial data are cleared and the generation is raised.
     */
    private fun updatePartialResults() {
        if (DuplicateScanSession.selectedId() != batchParentId() || model.state.value?.running != true) {
            val previous = previewOwner
            DuplicateScanSession.clearReviewPreview(previous); previewOwner = -1L
            partialGeneration++; partialSignature = null; partialGroups = emptyList(); partialKeeps = emptySet(); return
        }
        val parentId = DuplicateScanSession.selectedId()
        // Summary children are used for labels that have one, and single batches only where no
        // summary exists. Example: "A · All batches", "A · Batch 1" and "B · Batch 1" keep the
        // first and the third.
        val children = DuplicateScanSession.all().filter { it.parentId == parentId }
        val summaries = children.filter { it.label.endsWith(" · All batches") }
        val summarized = summaries.map { it.label.removeSuffix(" · All batches") }.toSet()
        val historyInput = children.filter {
            it.label.endsWith(" · All batches") || it.label.substringBefore(" · Batch ") !in summarized
        }
        // The signature holds each child's id, history flags and current state value, so any
        // change to these triggers a reload.
        val signature = parentId to historyInput.map {
            listOf(
                it.id,
                it.historyLoaded,
                it.historyPersisted,
                it.model.state.value
            )
        }
        if (signature == partialSignature) return
        partialSignature = signature
        // The callback is dropped if the fragment is detached, a newer load has started, or the
        // selection has moved away.
        val generation = ++partialGeneration
        DuplicateScanHistory.partialResults(requireActivity().application, historyInput) { result ->
            if (!isAdded || view == null || generation != partialGeneration ||
                DuplicateScanSession.selectedId() != parentId) return@partialResults
            // Stores the results, moves preview ownership to this parent, publishes the preview
            // and redraws.
            result.onSuccess { (loaded, keys) ->
                partialGroups = loaded; partialKeeps = keys
                if (previewOwner != parentId) DuplicateScanSession.clearReviewPreview(previewOwner)
                previewOwner = parentId
                DuplicateScanSession.setReviewPreview(parentId, loaded)
                model.state.value?.let { renderState?.invoke(it) }
            }.onFailure {
                partialSignature = null
                status.text = "Could not load batch results. Reopen this scan to retry."
            }
        }
    }
    /**
     * Works only on an idle scan with at least one copy that is not kept, and after file access is
     * granted. Confirmation is skipped only for Recycle Bin moves when the setting allows; the
     * dialog lists every copy's name.
     */
    private fun reviewCopies() {
        val currentModel = model
        if (currentModel.state.value?.let { it.running || it.busy } == true) return
        val entries = groups.flatten().filterNot { currentModel.keeps.contains(it.fingerprint.key) }
        if (entries.isEmpty()) return
        if (!FileAccessPrompt.requireAccess(requireContext(), "deleting duplicate copies")) return
        // Copies already in the Recycle Bin are deleted permanently and always need confirmation.
        val permanent = entries.any { RecycleBinUtil.isRecycleBinMedia(it.media) }
        if (!permanent && SettingsSharedPrefs.shouldSkipDeleteConfirmation(requireContext())) {
            currentModel.recycle()
            return
        }
        val message = buildString {
            if (currentModel.scanOptions.nameAndSize) {
                append("Matched by filename and size only; contents may differ. ")
                append("Review the kept versions before deleting.\n\n")
            }
            append("Your chosen versions will stay.")
            if (permanent) {
                append(" These Recycle Bin copies will be permanently deleted.")
            }
            append("\n\n")
            append(entries.joinToString("\n") { it.media.nameRaw ?: it.media.name })
        }
        showSharedConfirmation(
            requireActivity(),
            if (permanent) "Permanently delete ${entries.size} copies?"
            else "Move ${entries.size} copies to Recycle Bin?",
            message,
            if (permanent) "Delete permanently" else "Move to Recycle Bin",
            getString(android.R.string.cancel),
            viewLifecycleOwner,
            "duplicate-delete-confirmation"
        ) { currentModel.recycle(permanent) }
    }

    companion object {
        /**
         * Needs file access and a finished media list: a loading value of true or null stops it.
         * It shows the sheet once, only while the manager's state is not saved; items go in the
         * input field and the label in the arguments.
         */
        fun open(fragment: Fragment, items: List<MediaItemObj>, label: String) {
            if (!FileAccessPrompt.requireAccess(fragment.requireContext(), "finding duplicates")) return
            val app = fragment.requireActivity().application as App
            if (app.libraryViewModel.isLoadingMediaItemsMLD.value != false) {
                Toast.makeText(fragment.requireContext(), "Wait for the full media list to finish loading", Toast.LENGTH_SHORT).show()
                return
            }
            val manager = fragment.parentFragmentManager
            if (!manager.isStateSaved && manager.findFragmentByTag("duplicate-finder") == null) {
                val sheet = DuplicateFinderSheet()
                sheet.input = items.toList()
                sheet.arguments = Bundle().apply { putString("label", label) }
                sheet.show(manager, "duplicate-finder")
            }
        }
    }
}
