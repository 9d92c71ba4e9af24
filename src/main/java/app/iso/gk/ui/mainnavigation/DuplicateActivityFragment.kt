/*
 * Shows duplicate-scan requests from DuplicateScanSession either as an overview (no section
 * argument) or as one section ("completed", "paused", "queued" or "attention"). On each session
 * change, onViewCreated subscribes to every request's state. Every state update goes through a 100
 * ms debounced render(), which rebuilds the totals, the category counts and the visible ScanRow
 * list. The rows reach two ScanAdapter instances inside one ConcatAdapter, where ScanHolder puts
 * ordinary Android views into Compose card layouts. Row buttons and dragging call back into
 * DuplicateScanSession, and the next change event redraws the list.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.DuplicateHistoryActivity
import app.iso.gk.ui.custom.DuplicateOperationProgressView
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import app.iso.gk.ui.offcanvas.DuplicateFoldersSheet
import app.iso.gk.ui.offcanvas.DuplicateScanSectionSheet
import app.iso.gk.ui.offcanvas.SharedToggleControls
import app.iso.gk.utils.DuplicateActivityProgress
import app.iso.gk.utils.DuplicateActivityStatus
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.screens.DuplicateOverviewCategoryLayout
import app.obvoto.shared.screens.DuplicateOverviewScanCardLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors

class DuplicateActivityFragment : Fragment() {
    private lateinit var rows: RecyclerView
    /**
     * Wraps the deletion totals block; its item count depends on deletionsExpanded, so any toggle
     * must be followed by notifyDataSetChanged on this adapter.
     */
    private lateinit var deletionSummaryAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
    /**
     * Lists requests that are deleting or queued to delete; it only gets rows on the overview
     * while the deletions panel is expanded.
     */
    private val deletionAdapter = ScanAdapter()
    /**
     * Lists the scans of the current section, or the running root scans on the overview. Its items
     * list is also what Resume all and the drag callback read.
     */
    private val rowAdapter = ScanAdapter()
    /**
     * render writes 1 here when scanning is enabled and 0 otherwise; the value is handed to the
     * toolbar switch together with a reader of the enabled flag.
     */
    private val scanSwitchVersion = androidx.compose.runtime.mutableIntStateOf(0)
    private lateinit var dragHelper: ItemTouchHelper
    private lateinit var emptyState: TextView
    private lateinit var deletionEmpty: TextView
    private lateinit var summary: TextView
    private lateinit var totalProgress: ProgressBar
    private var resumeAllItem: MenuItem? = null
    private var deletionsExpanded = false
    /**
     * True from drag start until the drop; render() returns early meanwhile, so the list being
     * reordered is not replaced under the user's finger.
     */
    private var dragging = false
    /**
     * Set while renderTask is posted, so further scheduleRender calls within the delay add
     * nothing.
     */
    private var pendingRender = false
    /**
     * Request ids whose resume call has not yet reported back; their Resume buttons are disabled,
     * and resumeScans skips them.
     */
    private val resumingIds = mutableSetOf<Long>()
    /**
     * True only while a multi-id resume batch runs; it blocks further resumeScans calls and keeps
     * Resume all disabled.
     */
    private var resumingAll = false
    private val renderTask = Runnable { pendingRender = false; render() }
    /**
     * Category rows keyed by name, in display order; render() updates their counts and subtitles.
     */
    private val sectionButtons = linkedMapOf<String, CategoryRow>()
    /**
     * Per request id, the model and observer that were registered, kept so the observer can be
     * removed once the request leaves the session.
     */
    private val watched = linkedMapOf<Long, Pair<DuplicateFinderViewModel, Observer<DuplicateFinderViewModel.State>>>()
    /**
     * Null means the overview page; otherwise it is one of the section names compared throughout
     * render() and the row binding.
     */
    private val section: String? get() = arguments?.getString(ARG_SECTION)

    /**
     * Coalesces bursts of updates: three state changes inside 100 ms cause a single render, 100 ms
     * after the first. Without a view, nothing is posted.
     */
    private fun scheduleRender() {
        val view = view ?: return
        if (pendingRender) return
        pendingRender = true
        view.postDelayed(renderTask, 100)
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(16) gives 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float = 14f) = TextView(requireContext()).apply {
        this.text = text; textSize = size; setPadding(dp(16), dp(6), dp(16), dp(6))
    }

    /**
     * Builds the whole hierarchy in code: a collapsing app bar with a toolbar over one
     * RecyclerView holding every section. The expansion flag comes from the saved bundle, or keeps
     * the field's value when there is none.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        deletionsExpanded = savedInstanceState?.getBoolean(STATE_DELETIONS_EXPANDED) ?: deletionsExpanded
        val root = CoordinatorLayout(requireContext())
        // Uses the theme's action bar height for the toolbar and the collapsed height, and falls
        // back to 56 dp when the attribute does not resolve.
        val actionHeight = TypedValue().let { typed ->
            if (requireContext().theme.resolveAttribute(R.attr.actionBarSize, typed, true)) {
                TypedValue.complexToDimensionPixelSize(typed.data, resources.displayMetrics)
            } else dp(56)
        }

        val appBar = AppBarLayout(requireContext())
        ExpandedHeaderActions.applyPageBackground(appBar)
        val collapsing = CollapsingToolbarLayout(requireContext()).apply {
            title = sectionTitle(section)
            minimumHeight = actionHeight
            setExpandedTitleMargin(dp(16), dp(16), dp(16), dp(16))
            setExpandedTitleTextAppearance(R.style.TextAppearance_Design_CollapsingToolbar_Expanded)
            val title = MaterialColors.getColor(this, R.attr.colorOnSurface)
            setExpandedTitleColor(title)
            setCollapsedTitleTextColor(title)
        }
        val toolbar = MaterialToolbar(requireContext()).apply {
            id = R.id.toolbar
            ExpandedHeaderActions.applyPageBackground(this)
        }
        // Only the overview gets the new-scan action and the scanning switch; a section page gets
        // a back arrow instead.
        if (section == null) {
            fun addToolbarAction(actionTitle: String, iconRes: Int, action: () -> Unit) {
                toolbar.menu.add(actionTitle).apply {
                    setIcon(iconRes)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    icon?.setTint(MaterialColors.getColor(toolbar, R.attr.colorOnSurface))
                    setOnMenuItemClickListener { action(); true }
                }
            }
            addToolbarAction("New duplicate scan", R.drawable.ic_plus) {
                DuplicateFoldersSheet().show(parentFragmentManager, "duplicate-folders")
            }
            // The switch reads its state from DuplicateScanSession.enabled and writes changes
            // through setEnabled with the application context.
            val toggle = SharedToggleControls.toolbarSwitch(toolbar, "Enable duplicate scanning", { DuplicateScanSession.enabled(toolbar.context) }, scanSwitchVersion) {
                DuplicateScanSession.setEnabled(requireActivity().application, it)
            }.apply { setPadding(dp(8), 0, dp(8), 0) }
            // The switch is hosted as the action view of its own always-shown menu item.
            toolbar.menu.add("Enable duplicate scanning").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                actionView = toggle
            }
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_go_back)
            toolbar.navigationContentDescription = "Back"
            // Back dismisses the enclosing DialogFragment; when the parent is not a dialog, the
            // tap does nothing.
            toolbar.setNavigationOnClickListener { (parentFragment as? DialogFragment)?.dismiss() }
        }
        if (section == "paused") {
            // Resume all acts on the ids currently shown in rowAdapter, not on a fresh session
            // query.
            resumeAllItem = toolbar.menu.add("Resume all").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setOnMenuItemClickListener { resumeScans(rowAdapter.items.map { it.id }); true }
            }
        }
        collapsing.addView(
            toolbar,
            CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionHeight).apply {
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
            }
        )
        appBar.addView(collapsing, AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT))
        ExpandedHeaderActions.configureScrolling(collapsing)
        root.addView(appBar, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT))

        val header = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        summary = label("", 12f).apply {
            contentDescription = "Duplicate deletion totals"
        }
        totalProgress = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        // A recreated view builds new CategoryRow objects, so the old ones, which point at
        // detached views, are dropped first.
        sectionButtons.clear()
        if (section == null) {
            val categoryPanel = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                background = panel()
                // Display order of the overview categories, with a 1 dp divider between
                // consecutive rows.
                listOf("attention", "completed", "paused", "queued", "deletions").forEachIndexed { index, name ->
                    if (index > 0) addView(divider(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
                    addView(CategoryRow(name).also { sectionButtons[name] = it }.root)
                }
            }
            header.addView(categoryPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(16), dp(8), dp(16), dp(20))
            })
        } else if (section == "queued") {
            header.addView(label("Running scans appear first. Drag a waiting scan above them, or tap Run, to switch.", 16f))
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // The overview labels the rowAdapter list "In progress"; emptyState shows text only
            // when render() finds no rows.
            if (section == null) addView(label("In progress", 20f))
            emptyState = label("")
            addView(emptyState)
        }
        val deletionContent = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(summary)
            addView(totalProgress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)).apply {
                setMargins(dp(16), 0, dp(16), dp(8))
            })
            deletionEmpty = label("No deletions running or queued.")
            addView(deletionEmpty)
        }
        // The totals block is counted only on the overview while deletions are expanded, so it
        // disappears together with the deletion list.
        deletionSummaryAdapter = singleRow(deletionContent) {
            section == null && deletionsExpanded
        }
        // Adapter order sets the screen order: header, deletion totals, deletion rows, list
        // heading, scan rows. Isolated stable ids let every singleRow use id 0 next to request ids
        // without clashing, and the null item animator means diffs apply without animations.
        rows = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            adapter = ConcatAdapter(
                ConcatAdapter.Config.Builder()
                    .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                    .build(),
                singleRow(header),
                deletionSummaryAdapter,
                deletionAdapter,
                singleRow(content),
                rowAdapter
            )
        }
        // Allows only vertical drags and no swipes; long-press drag is off, so a drag starts only
        // from the handle's touch listener in ScanHolder.
        dragHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun isLongPressDragEnabled() = false
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Rows outside rowAdapter, and rows whose session request is not waiting, return 0
                // and cannot be dragged.
                if (viewHolder.bindingAdapter != rowAdapter) return 0
                val scan = rowAdapter.items.getOrNull(viewHolder.bindingAdapterPosition) ?: return 0
                return if (DuplicateScanSession.request(scan.id, false)?.let(DuplicateScanSession::isWaiting) == true) {
                    makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
                } else 0
            }
            // Mirrors an accepted move in the local list so that it follows the finger before the
            // session sends new data.
            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (source.bindingAdapter != rowAdapter || target.bindingAdapter != rowAdapter) return false
                val from = source.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                val sourceScan = rowAdapter.items.getOrNull(from) ?: return false
                val targetScan = rowAdapter.items.getOrNull(to) ?: return false
                // Dropping onto a running row is accepted whenever the source is waiting, without
                // asking the session; otherwise moveQueued decides, and a false result leaves the
                // row in place.
                val changed = if (targetScan.running) sourceScan.waiting else DuplicateScanSession.moveQueued(sourceScan.id, targetScan.id)
                if (!changed) return false
                rowAdapter.items.add(to, rowAdapter.items.removeAt(from))
                rowAdapter.notifyItemMoved(from, to)
                return true
            }
            // Marks the drag so render() stays suppressed until clearView.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) { if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) dragging = true; super.onSelectedChanged(viewHolder, actionState) }
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // A waiting scan dropped above running ones starts right away.
                val first = rowAdapter.items.firstOrNull()
                if (first != null && first.waiting && rowAdapter.items.any(ScanRow::running)) runQueued(first.id)
                dragging = false
                // Renders once after the drop, because updates that arrived during the drag were
                // skipped.
                render()
            }
        })
        // Dragging is wired only on the queued page; onDestroyView detaches it on every page.
        if (section == "queued") dragHelper.attachToRecyclerView(rows)
        // The scrolling behaviour lays the list out below the app bar and drives its collapse.
        root.addView(rows, CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { behavior = AppBarLayout.ScrollingViewBehavior() })
        return root
    }

    /**
     * Rounded background shared by the category panel and the scan cards.
     */
    private fun panel() = android.graphics.drawable.GradientDrawable().apply {
        setColor(MaterialColors.getColor(View(requireContext()), R.attr.colorSurfaceContainer))
        cornerRadius = dp(18).toFloat()
    }

    /**
     * Thin outline-coloured line; its height comes from the layout params at the call site.
     */
    private fun divider() = View(requireContext()).apply {
        setBackgroundColor(MaterialColors.getColor(this, R.attr.colorOutline))
        alpha = 0.22f
    }

    // Adapter holding a single fixed view, shown only while visible() is true.
    private fun singleRow(content: View, visible: () -> Boolean = { true }) =
        object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Stable id 0 is enough, because the adapter has at most one item and ConcatAdapter
            // keeps ids per adapter.
            init {
                setHasStableIds(true)
            }

            override fun getItemCount() = if (visible()) 1 else 0
            override fun getItemId(position: Int) = 0L
            // The same content view is reused whenever a new holder is created, so it is detached
            // from any previous parent first; otherwise adding it again would fail because it
            // already has a parent.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                (content.parent as? ViewGroup)?.removeView(content)
                content.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                return object : RecyclerView.ViewHolder(content) {}
            }
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        }

    /**
     * On each session change, the set of per-request observers is synced with
     * DuplicateScanSession.all(): observers of vanished ids are removed and new ids are
     * subscribed. This happens before a render is scheduled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        DuplicateScanSession.changes.observe(viewLifecycleOwner) {
            val requests = DuplicateScanSession.all()
            val ids = requests.mapTo(mutableSetOf()) { it.id }
            watched.keys.filterNot(ids::contains).forEach { id ->
                watched.remove(id)?.let { (model, observer) -> model.state.removeObserver(observer) }
            }
            requests.forEach { request ->
                if (!watched.containsKey(request.id)) {
                    // Each request's state update only schedules a render; the work is done in
                    // render() from the whole session.
                    val observer = Observer<DuplicateFinderViewModel.State> { scheduleRender() }
                    watched[request.id] = request.model to observer
                    // Bound to the view lifecycle, so these subscriptions also end when the view
                    // is destroyed.
                    request.model.state.observe(viewLifecycleOwner, observer)
                }
            }
            // Also renders when requests were only added or removed and no state changed.
            scheduleRender()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the deletions expansion across recreation; onCreateView reads it back.
        outState.putBoolean(STATE_DELETIONS_EXPANDED, deletionsExpanded)
    }

    override fun onDestroyView() {
        // Cancels a render still posted for this view and resets the flag, so the next view can
        // schedule again.
        view?.removeCallbacks(renderTask)
        pendingRender = false
        // The LiveData observers end with the view lifecycle; clearing the map lets the next view
        // register every request again.
        watched.clear()
        dragHelper.attachToRecyclerView(null)
        // The scan adapters are fields and outlive the view, so they are unhooked from the
        // discarded RecyclerView.
        rows.adapter = null
        super.onDestroyView()
    }

    /**
     * Recomputes the whole screen from DuplicateScanSession. It does nothing when the fragment is
     * detached, the view is gone or a drag is in progress.
     */
    private fun render() {
        if (!isAdded || view == null || dragging) return
        val enabled = DuplicateScanSession.enabled(requireContext())
        scanSwitchVersion.intValue = if (enabled) 1 else 0
        val all = DuplicateScanSession.all()
        // Requests whose state has no value yet are left out of every total.
        val states = all.mapNotNull { it.model.state.value }
        val deleted = states.sumOf(DuplicateFinderViewModel.State::deleted)
        val failed = states.sumOf(DuplicateFinderViewModel.State::deleteFailed)
        val total = states.sumOf(DuplicateFinderViewModel.State::deleteTotal)
        // Example: total 10, deleted 6, failed 1 gives remaining 3, and progress becomes (6 + 1) *
        // 100 / 10 = 70 with integer division.
        val remaining = (total - deleted - failed).coerceAtLeast(0)
        summary.text = "$deleted deleted · $remaining pending delete · $failed failed attempts"
        totalProgress.progress = if (total > 0) ((deleted + failed) * 100 / total) else 0
        // The bar is shown only while some request is busy or delete-queued and there is something
        // to delete.
        totalProgress.visibility = if (states.any { it.busy || it.deleteQueued } && total > 0)
            View.VISIBLE else View.GONE
        // Category counts consider only root requests, those without a parent.
        val allRoots = all.filter { it.parentId == null }
        val deletions = all.filter { request -> request.model.state.value?.let { it.busy || it.deleteQueued } == true }
            .sortedBy { it.model.state.value?.deleteQueued == true }
        sectionButtons["deletions"]?.let { row ->
            val queued = deletions.count { request ->
                request.model.state.value?.deleteQueued == true
            }
            // While deletions are active, the badge shows what is left to delete; otherwise it
            // shows the total deleted.
            row.count.text = (if (deletions.isNotEmpty()) remaining else deleted).toString()
            row.subtitle.text = "$deleted deleted · $remaining pending · $queued queued jobs"
            row.arrow.rotation = if (deletionsExpanded) 180f else 0f
            row.root.contentDescription = "Duplicates: ${row.subtitle.text}. ${if (deletionsExpanded) "Collapse" else "Expand"} deletions"
            ViewCompat.setStateDescription(row.root, if (deletionsExpanded) "Expanded" else "Collapsed")
        }
        deletionEmpty.visibility = if (deletions.isEmpty()) View.VISIBLE else View.GONE
        deletionAdapter.submitList(
            if (section == null && deletionsExpanded) deletions.map { scanRow(it, deletion = true) }
            else emptyList()
        )
        // The attention badge counts every root for which needsAttention holds. The other badges
        // count roots whose sectionFor result matches the name, so a root can count under both
        // attention and its sectionFor category.
        sectionButtons.filterKeys { it != "deletions" }.forEach { (name, row) ->
            val count = allRoots.count { if (name == "attention") DuplicateScanSession.needsAttention(it) else sectionFor(it) == name }
            row.count.text = count.toString()
            row.root.contentDescription = "${sectionTitle(name)}, $count scans"
            if (name == "queued") {
                // Names the first queued root in session order, falling back to a fixed text when
                // nothing is queued.
                row.subtitle.text = allRoots.firstOrNull { sectionFor(it) == "queued" }?.let { "Next: ${it.label}" }
                    ?: "Waiting to run"
            }
        }
        val current = section
        // Candidates are narrowed per page: the overview keeps running roots, the queue keeps
        // waiting or running requests, attention uses needsAttention, and the other pages use
        // sectionFor.
        val visible = candidatesFor(all, current).filter {
            when (current) {
                null -> isRunningScan(it)
                "queued" -> DuplicateScanSession.isWaiting(it) || isRunningScan(it)
                "attention" -> DuplicateScanSession.needsAttention(it)
                else -> sectionFor(it) == current
            }
        }.let { scans ->
            when (current) {
                // Finished scans: unresolved matches first, then the newest completedAt, then by id.
                "completed", "attention" -> scans.sortedWith(
                    ThenIdDescendingComparator<Unit>(CompletedAtThenComparator<Unit>(UnresolvedMatchesComparator<Unit>()))
                )
                // Paused scans: the newest lastRunAt first, then by id.
                "paused" -> scans.sortedWith(ThenIdDescendingComparator2<Unit>(LastRunAtComparator<Unit>()))
                "queued" -> scans.sortedByDescending { isRunningScan(it) }
                else -> scans
            }
        }
        emptyState.text = when (current) {
            "completed" -> "No completed scans."
            "paused" -> "No paused or interrupted scans."
            "queued" -> "No running or waiting scans."
            "attention" -> "No scans need attention."
            else -> "No scans currently in progress."
        }
        emptyState.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        // On the overview, rows are built nested, so deletion activity is kept out of the
        // running-scan cards.
        rowAdapter.submitList(visible.map { scanRow(it, nested = section == null) })
        // Resume all is enabled only when there are rows and no batch resume is under way.
        resumeAllItem?.isEnabled = visible.isNotEmpty() && !resumingAll
    }

    /**
     * Asks for file access first; if access is not granted here, nothing starts. A false result
     * from runQueuedNow is reported with a toast.
     */
    private fun runQueued(id: Long) {
        if (!FileAccessPrompt.requireAccess(requireContext(), "running this scan")) return
        if (!DuplicateScanSession.runQueuedNow(id)) {
            Toast.makeText(requireContext(), "This scan cannot start yet. Wait for its file transfer or deletion to finish.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Resumes the given ids one at a time: each resumeExisting callback posts the next step to the
     * main thread, and the failure messages are collected. Example: ids [4, 7] with 7 already
     * resuming leaves only 4 pending.
     */
    private fun resumeScans(ids: List<Long>) {
        if (ids.isEmpty() || resumingAll) return
        if (!FileAccessPrompt.requireAccess(requireContext(), "resuming scans")) return
        val app = requireActivity().application
        val pending = ArrayDeque(ids.filterNot(resumingIds::contains))
        val failures = mutableListOf<String>()
        // Only a run with more than one id counts as a batch; a single Resume tap relies on
        // resumingIds alone.
        val batch = ids.size > 1
        if (batch) resumingAll = true
        resumeAllItem?.isEnabled = false
        fun next() {
            val id = pending.removeFirstOrNull() ?: run {
                if (batch) resumingAll = false
                // The last step may run after the fragment is detached, so the combined failure
                // toast needs isAdded; duplicate messages are shown once.
                if (isAdded && failures.isNotEmpty()) Toast.makeText(requireContext(), failures.distinct().joinToString("\n"), Toast.LENGTH_LONG).show()
                scheduleRender()
                return
            }
            resumingIds += id
            DuplicateScanSession.resumeExisting(app, id) { failure ->
                resumingIds -= id
                failure?.let(failures::add)
                // Continues on the main looper whatever thread the callback uses, so pending,
                // failures and the fragment state are touched from one thread.
                Handler(Looper.getMainLooper()).post { next() }
            }
        }
        next()
    }

    /**
     * Turns a request into an immutable ScanRow snapshot, using a default State when the model has
     * no value. Deletion rows never get the attention label or a Pause button.
     */
    private fun scanRow(request: DuplicateScanSession.Request, deletion: Boolean = false, nested: Boolean = false): ScanRow {
        val state = request.model.state.value ?: DuplicateFinderViewModel.State()
        // On the overview, the deletion fields are cleared, so status and progress describe the
        // scan itself rather than a running deletion.
        val childState = if (nested) state.copy(
            busy = false,
            deleteQueued = false,
            activeDelete = null
        ) else state
        val displayStatus = if (!deletion && !nested && DuplicateScanSession.needsAttention(request)) {
            "Needs attention"
        } else DuplicateActivityStatus.label(childState, request.started)
        return ScanRow(
            request.id,
            request.label,
            displayStatus,
            if (nested && (state.busy || state.deleteQueued)) "Scanning" else childState.message,
            section == "queued" && DuplicateScanSession.isWaiting(request),
            DuplicateScanSession.canRemoveScan(request.id),
            request.historyWriteFailed,
            if (!nested && childState.deleteTotal > 0) {
                "${childState.deleted} deleted · ${(childState.deleteTotal - childState.deleted - childState.deleteFailed).coerceAtLeast(0)} pending · ${childState.deleteFailed} failed attempts"
            } else "",
            DuplicateActivityProgress.from(childState),
            !deletion && isRunningScan(request),
            childState.pausing
        )
    }

    /**
     * One overview category: its icon, title, subtitle, count badge and arrow are plain views
     * placed by a Compose layout. render() later rewrites the count and, for some rows, the
     * subtitle and descriptions.
     */
    private inner class CategoryRow(name: String) {
        val arrow = ImageView(requireContext()).apply {
            // The deletions row gets a down arrow, which render() rotates 180 degrees while
            // expanded; the other rows point right and open a sheet.
            setImageResource(if (name == "deletions") R.drawable.ic_arrow_down else R.drawable.ic_arrow_right)
            imageTintList = android.content.res.ColorStateList.valueOf(
                MaterialColors.getColor(this, R.attr.colorOnSurface)
            )
        }
        /**
         * Pill-shaped count badge; the attention row uses the warning colours so its count stands
         * out.
         */
        val count = label("0", 16f).apply {
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            minWidth = dp(42)
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                setColor(
                    if (name == "attention") {
                        ContextCompat.getColor(requireContext(), R.color.status_warning_container)
                    } else MaterialColors.getColor(View(requireContext()), R.attr.colorSurfaceContainerHighest)
                )
            }
            if (name == "attention") {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning))
            }
        }
        val subtitle = label(
            when (name) {
                "completed" -> "Scans finished"
                "paused" -> "Paused or interrupted"
                "attention" -> "Review and decide"
                else -> "Waiting to run"
            },
            13f
        ).apply { setPadding(0, dp(3), 0, 0); alpha = 0.7f }
        private val leadingIcon = ImageView(requireContext()).apply {
            setImageResource(
                when (name) {
                    "completed" -> R.drawable.ic_check
                    "paused" -> R.drawable.ic_pause
                    "deletions" -> R.drawable.ic_delete
                    "attention" -> R.drawable.ic_info
                    else -> R.drawable.ic_library
                }
            )
            imageTintList = android.content.res.ColorStateList.valueOf(
                when {
                    name == "deletions" -> -0x1AC6CB
                    name == "attention" ->
                        ContextCompat.getColor(context, R.color.status_warning)
                    else -> MaterialColors.getColor(this, R.attr.colorPrimary)
                }
            )
        }
        private val title = label(
            when (name) {
                "completed" -> "Completed"
                "paused" -> "Paused"
                "queued" -> "Queue"
                "deletions" -> "Duplicates"
                else -> "Needs attention"
            },
            18f
        ).apply { setPadding(0, 0, 0, 0); setTypeface(typeface, Typeface.BOLD) }
        /**
         * Clickable container that shows the theme's selectable background as a foreground over
         * the Compose content.
         */
        val root = FrameLayout(requireContext()).apply {
            isClickable = true
            isFocusable = true
            TypedValue().also { context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
                .let { foreground = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, it.resourceId) }
            addView(ComposeView(context).apply {
                tag = "duplicate.shared.overview.category"
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                DuplicateOverviewCategoryLayout(
                    contentPadding = PaddingValues(16.dp, 16.dp, 12.dp, 16.dp),
                    countEndSpacing = 12.dp,
                    icon = { AndroidView({ leadingIcon }, Modifier.size(28.dp)) },
                    title = { AndroidView({ title }) },
                    subtitle = { AndroidView({ subtitle }) },
                    count = { AndroidView({ count }, Modifier.height(36.dp)) },
                    arrow = { AndroidView({ arrow }, Modifier.size(20.dp)) }
                )
                }
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ))

            // The deletions row expands or collapses in place and renders at once. The other rows
            // open their section sheet, unless state is already saved or a sheet with that tag is
            // showing, which prevents stacked duplicates.
            setOnClickListener {
                if (name == "deletions") {
                    deletionsExpanded = !deletionsExpanded
                    deletionSummaryAdapter.notifyDataSetChanged()
                    render()
                } else if (!parentFragmentManager.isStateSaved &&
                    parentFragmentManager.findFragmentByTag("duplicate-section") == null) {
                    DuplicateScanSectionSheet.create(name)
                        .show(parentFragmentManager, "duplicate-section")
                }
            }
        }
    }

    /**
     * A scan card whose child views are created once per holder. requestId is swapped on each bind
     * so that every button listener acts on the row currently shown. The Compose layout reads the
     * displayed state and recomposes when bind writes it.
     */
    private inner class ScanHolder(private val card: LinearLayout) : RecyclerView.ViewHolder(card) {
        private val title = label("", 18f).apply { setPadding(0, 0, dp(8), 0); setTypeface(typeface, Typeface.BOLD) }
        private val status = label("", 13f).apply { setPadding(0, dp(4), 0, 0); alpha = .7f }
        private val pause = com.google.android.material.button.MaterialButton(card.context, null, R.attr.materialButtonOutlinedStyle).apply { text = "Pause"; isAllCaps = false; setOnClickListener { DuplicateScanSession.pause(requestId) } }
        private val run = com.google.android.material.button.MaterialButton(card.context, null, R.attr.materialButtonOutlinedStyle).apply { text = "Run"; isAllCaps = false; setOnClickListener { runQueued(requestId) } }
        private val resume = com.google.android.material.button.MaterialButton(card.context, null, R.attr.materialButtonOutlinedStyle).apply { text = "Resume"; isAllCaps = false; setOnClickListener { resumeScans(listOf(requestId)) } }
        /**
         * A touch down starts a drag only while the session still reports the request as waiting;
         * otherwise the event is not consumed.
         */
        private val handle = TextView(card.context).apply { text = "☰"; textSize = 24f; gravity = Gravity.CENTER; setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN && DuplicateScanSession.request(requestId, false)?.let(DuplicateScanSession::isWaiting) == true) { dragHelper.startDrag(this@ScanHolder); true } else false
        } }
        private val remove = com.google.android.material.button.MaterialButton(card.context).apply {
            text = "×"
            setOnClickListener { DuplicateScanSession.confirmDeleteSaved(this@DuplicateActivityFragment, requestId) }
        }
        private val message = label("", 12f)
        private val retry = com.google.android.material.button.MaterialButton(card.context).apply { text = "Retry save"; setOnClickListener { DuplicateScanSession.request(requestId, false)?.let { DuplicateScanSession.retryHistory(requireActivity().application, it) } } }
        private val totals = label("", 12f)
        private val progress = DuplicateOperationProgressView(card.context)
        private val separator = View(card.context).apply { setBackgroundColor(MaterialColors.getColor(this, R.attr.colorOutline)) }
        /**
         * Holds 0 until the first bind; the listeners read it when they fire.
         */
        private var requestId = 0L
        /**
         * The composition draws nothing until bind sets a row.
         */
        private val displayed = androidx.compose.runtime.mutableStateOf<ScanRow?>(null)

        init {
            card.isFocusable = true
            // On the completed page, the card opens the history screen focused on this request. On
            // other pages, it selects the request and opens the finder sheet, unless state is
            // saved or that sheet is already shown.
            card.setOnClickListener {
                if (section == "completed") {
                    startActivity(
                        Intent(requireContext(), DuplicateHistoryActivity::class.java)
                            .putExtra("focusRequestId", requestId)
                    )
                    return@setOnClickListener
                }
                DuplicateScanSession.select(requestId)
                if (!parentFragmentManager.isStateSaved &&
                    parentFragmentManager.findFragmentByTag("duplicate-finder") == null) {
                    DuplicateFinderSheet().show(parentFragmentManager, "duplicate-finder")
                }
            }
            card.addView(ComposeView(card.context).apply {
                tag = "duplicate.shared.overview.scan"
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                val state = displayed.value ?: return@setContent
                DuplicateOverviewScanCardLayout(
                    spacing = 10.dp,
                    title = { AndroidView({ title }) },
                    status = { AndroidView({ status }) },
                    actions = {
                        if (state.running) AndroidView({ pause })
                        if (section == "paused") AndroidView({ resume })
                        if (state.removable) AndroidView({ remove }, Modifier.width(56.dp))
                        if (state.waiting) {
                            AndroidView({ run })
                            AndroidView({ handle }, Modifier.size(48.dp))
                        }
                    },
                    progress = if (state.progress.visible) {
                        { AndroidView({ progress }, Modifier.fillMaxWidth()) }
                    } else null,
                    message = { AndroidView({ message }) },
                    retry = {
                        if (state.retry) AndroidView({ retry })
                    },
                    totals = {
                        if (state.totals.isNotEmpty() && !state.progress.visible) AndroidView({ totals })
                    },
                    trailing = {
                        AndroidView(
                            { separator },
                            Modifier.fillMaxWidth().height(1.dp)
                        )
                    }
                )
                }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        /**
         * Updates the plain views first and publishes the row last, so the recomposition it
         * triggers sees views that are already current.
         */
        fun bind(row: ScanRow) {
            requestId = row.id
            handle.contentDescription = "Drag queued scan ${row.label}"
            title.update(row.label)
            status.update(row.status)
            card.contentDescription = "Open duplicate scan ${row.label}, ${row.status}"
            pause.isEnabled = !row.pausing
            pause.text = if (row.pausing) "Pausing…" else "Pause"
            pause.contentDescription = "Pause duplicate scan ${row.label}"
            run.contentDescription = "Run duplicate scan ${row.label} now"
            // Disabled while this id's resume is pending; a later render rebinds the row once
            // resumeScans finishes.
            resume.isEnabled = requestId !in resumingIds
            resume.contentDescription = "Resume duplicate scan ${row.label}"
            remove.contentDescription = "Remove duplicate scan ${row.label}"
            message.update(row.message)
            totals.update(row.totals)
            progress.bind(row.progress, row.status)
            displayed.value = row
        }

        /**
         * Skips setText when the text is unchanged, so rebinding identical rows does not reset the
         * TextView.
         */
        private fun TextView.update(text: String) {
            if (this.text.toString() != text) this.text = text
        }
    }

    /**
     * Rows keep request ids as stable ids. PREVENT_WHEN_EMPTY delays restoring the scroll position
     * until the list has items.
     */
    private inner class ScanAdapter : RecyclerView.Adapter<ScanHolder>() {
        val items = mutableListOf<ScanRow>()
        init {
            setHasStableIds(true)
            stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        }
        /**
         * Diffs by id for identity and by data-class equality for content, then swaps the items
         * before dispatching, because the dispatched updates must match the adapter's new
         * contents.
         */
        fun submitList(next: List<ScanRow>) {
            val previous = items.toList()
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = previous.size
                override fun getNewListSize() = next.size
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    previous[oldItemPosition].id == next[newItemPosition].id
                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    previous[oldItemPosition] == next[newItemPosition]
            })
            items.clear(); items += next
            diff.dispatchUpdatesTo(this)
        }
        override fun getItemCount() = items.size
        override fun getItemId(position: Int) = items[position].id
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanHolder {
            val card = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(16))
                background = panel()
            }
            card.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dp(16), dp(4), dp(16), dp(4)) }
            return ScanHolder(card)
        }
        override fun onBindViewHolder(holder: ScanHolder, position: Int) = holder.bind(items[position])
    }

    /**
     * Immutable snapshot of one card; submitList compares instances of it with equals to decide
     * which cards rebind.
     */
    internal data class ScanRow(
        val id: Long,
        val label: String,
        val status: String,
        val message: String,
        val waiting: Boolean,
        val removable: Boolean,
        val retry: Boolean,
        val totals: String,
        val progress: DuplicateActivityProgress,
        val running: Boolean,
        val pausing: Boolean
    )

    companion object {
        private const val ARG_SECTION = "section"
        private const val STATE_DELETIONS_EXPANDED = "deletionsExpanded"

        /**
         * A null or unrecognised section yields the overview title.
         */
        fun sectionTitle(section: String?) = when (section) {
            "completed" -> "Completed Scans"
            "paused" -> "Paused / Interrupted"
            "queued" -> "Scan Queue"
            "attention" -> "Needs attention"
            else -> "Duplicates"
        }

        /**
         * Only root requests count. A scan is running when its state is running and neither paused
         * nor resume-queued; a missing state counts as not running.
         */
        internal fun isRunningScan(request: DuplicateScanSession.Request): Boolean =
            request.parentId == null && request.model.state.value?.let {
                it.running && !it.paused && !it.resumeQueued
            } == true

        /**
         * Root requests always pass. Child requests pass only on the overview or the "active"
         * section, and only while busy or delete-queued.
         */
        internal fun candidatesFor(
            requests: List<DuplicateScanSession.Request>,
            section: String?
        ): List<DuplicateScanSession.Request> = requests.filter { request ->
            if (request.parentId == null) return@filter true
            if (section != null && section != "active") return@filter false
            request.model.state.value?.let { it.busy || it.deleteQueued } == true
        }

        /**
         * The checks run in order and the first match wins. Deletion activity beats waiting, and
         * paused or not-finished-and-not-running beats attention. A finished request shows as
         * completed only when its state says so, and otherwise as paused. An unfinished request
         * whose state is missing counts as paused. A running, unpaused, unfinished request ends as
         * "active" unless it needs attention.
         */
        internal fun sectionFor(request: DuplicateScanSession.Request): String {
            val state = request.model.state.value
            return when {
                state?.busy == true || state?.deleteQueued == true -> "active"
                DuplicateScanSession.isWaiting(request) -> "queued"
                state?.paused == true ||
                    !request.finished && state?.running != true -> "paused"
                DuplicateScanSession.needsAttention(request) -> "attention"
                request.finished && state?.completed == true -> "completed"
                request.finished -> "paused"
                else -> "active"
            }
        }
    }
}
