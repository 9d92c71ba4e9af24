/*
 * Hosts the auto-organize rules screen, shown either as a full-screen dialog or as a navigation
 * destination, and optionally embedded without a back button or inset padding. onCreateView builds
 * a toolbar only to copy its title color and font, wraps a Compose page whose header and body read
 * from AutoOrganizeStore, and wires SharedOrganizerBody callbacks that change stored rules and
 * then call render. render re-reads the rules and caches them, while activity changes only rebuild
 * the cards from that cached list through updateBody. Runs started from a card go through a
 * confirmation dialog and a coroutine on the activity scope, and several paths ask for the
 * notification permission through requestMoveReceipts.
 */
package app.iso.gk.ui.offcanvas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProSheet
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AutoOrganizeActivity
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeRunner
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.openAllFilesAccessSettings
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.obvoto.shared.screens.OrganizerHeader
import app.obvoto.shared.screens.OrganizerRuleCardState
import app.obvoto.shared.screens.ToolPageLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutoOrganizeSheet : DialogFragment() {

    /**
     * Assigned in onCreateView, so any method touching it must run after the view exists;
     * refreshProgress checks isInitialized for this reason.
     */
    private lateinit var body: SharedOrganizerBody
    /**
     * Last rule list read by render; progress refreshes reuse it instead of reading the store
     * again.
     */
    private var displayedRules: List<AutoOrganizeRule> = emptyList()
    private var folderSelection: ((String) -> Unit)? = null
    /**
     * Compose state used only as a change counter; bumping it makes Header recompose and re-read
     * the stored master switch.
     */
    private val headerVersion = mutableIntStateOf(0)
    internal val mover: MoveMediaViewModel by activityViewModels()
    /**
     * Receipts are flushed whether or not the user grants the permission; a refusal only adds a
     * toast explaining where the receipts went.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        MoveNotificationHelper.flushReceipts(requireContext())
        if (!granted) {
            toast("Move receipts are saved. Enable notifications to show them in the notification panel.")
        }
    }
    /**
     * On an OK result the SOURCE_PATH extra, if present, goes to the pending callback; any other
     * result is ignored.
     */
    private val folderPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data
                ?.getStringExtra("app.iso.gk.SOURCE_PATH")
                ?.let { folderSelection?.invoke(it) }
        }
        // Cleared after every result, including a cancel, so a later picker result cannot reach an
        // old callback.
        folderSelection = null
    }
    private val grant = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        // A null Uri means the user cancelled, so nothing is shown; if taking the persistable
        // read/write grant throws, the failure toast is shown instead of crashing.
        runCatching {
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }.onSuccess { toast("Folder access saved") }
            .onFailure { toast("Folder access was not granted") }
    }

    private fun showPro() {
        // The tag lookup keeps repeated taps from stacking several Pro sheets.
        if (parentFragmentManager.findFragmentByTag("obvoto-pro") == null) {
            ProSheet().show(parentFragmentManager, "obvoto-pro")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full app theme with STYLE_NORMAL, together with the MATCH_PARENT layout set in
        // onStart, makes the dialog form fill the screen.
        setStyle(STYLE_NORMAL, R.style.AppTheme)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
        // refreshProgress never touches a dead view.
        AutoOrganizeActivity.changes.observe(viewLifecycleOwner) {
            refreshProgress()
        }
    }

    @Suppress("DEPRECATION")
    private fun refreshProgress() {
        // Forces the header to recompose even when no rule changed.
        headerVersion.intValue += 1
        if (::body.isInitialized) updateBody(displayedRules)
    }

    private fun requestMoveReceipts() {
        // Only Android 13 and later need the runtime POST_NOTIFICATIONS permission; on older
        // versions, or when already granted, nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            ExpandedHeaderActions.applyPageBackground(this)
        }
        // The toolbar is never added to the layout; it exists so its title TextView supplies the
        // color, size and typeface the Compose title copies.
        val toolbar = MaterialToolbar(requireContext()).apply { title = "Auto-organize" }
        // first throws if the toolbar holds no TextView with this exact title text.
        val titleView = (0 until toolbar.childCount)
            .map { toolbar.getChildAt(it) }
            .filterIsInstance<TextView>()
            .first { it.text == "Auto-organize" }
        // Maps the current View theme attributes into a Compose color scheme so the Compose header
        // matches the View theme.
        val colorScheme = lightColorScheme(
            primary = root.attrColor(R.attr.colorPrimary),
            onPrimary = root.attrColor(R.attr.colorOnPrimary),
            surfaceVariant = root.attrColor(R.attr.colorSurfaceVariant),
            onSurfaceVariant = root.attrColor(R.attr.colorOnSurfaceVariant),
            outline = root.attrColor(R.attr.colorOutline),
        )
        val titleColor = Color(titleView.currentTextColor)
        // onEnabled always stores a disable, but stores an enable only when
        // FileAccessPrompt.requireAccess returns true; it calls render in every case, so a refused
        // switch snaps back to the stored state.
        body = SharedOrganizerBody(
            c = context,
            onAdd = { edit(null) },
            onPro = { showPro() },
            onEnabled = { id, enabled ->
                val canPersist =
                    !enabled || FileAccessPrompt.requireAccess(requireContext(), "enabling this rule")
                if (canPersist) {
                    val target = AutoOrganizeStore.rules(requireContext()).firstOrNull { it.id == id }
                    target?.let {
                        val saved = AutoOrganizeStore.save(requireContext(), it.copy(enabled = enabled))
                        // Permission is requested only when the save reported success and the rule
                        // was turned on.
                        if (saved && enabled) requestMoveReceipts()
                    }
                }
                render()
            },
            onEdit = { id ->
                val target = AutoOrganizeStore.rules(requireContext()).firstOrNull { it.id == id }
                if (target != null) edit(target)
            },
            onRemove = { id ->
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Remove rule?")
                    .setMessage("This removes the rule. Your files stay where they are.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove") { _, _ ->
                        AutoOrganizeStore.remove(requireContext(), id)
                        // Re-render after removal so the card disappears.
                        render()
                    }.show()
            },
            onRun = { id ->
                val target = AutoOrganizeStore.rules(requireContext()).firstOrNull { it.id == id }
                if (target != null) runRule(target)
            },
            onNotifications = { NotificationSettingsSheet.open(childFragmentManager) },
            onFolders = { openAllFilesAccessSettings(requireContext()) },
            onGrant = { grant.launch(null) },
        )
        val page = ComposeView(context).apply {
            tag = "shared.organizer.page"
            // The composition is disposed when the fragment view's lifecycle is destroyed, rather
            // than when the view is detached.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                ToolPageLayout(
                    header = { Header(colorScheme, root, titleColor, titleView) },
                    content = { modifier -> body.RenderContent(modifier) },
                )
            }
        }
        // Height 0 with weight 1 lets the page take all vertical space left in the root.
        root.addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Embedded mode skips the system-bar padding, and Header hides the back button in the same
        // case.
        if (arguments?.getBoolean("automationEmbedded") != true) {
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
                windowInsets
            }
        }
        // The editor, shown in childFragmentManager, posts "rule-saved"; the list is reloaded and
        // notification permission is requested after each save.
        childFragmentManager.setFragmentResultListener(
            "rule-saved",
            this,
        ) { _, _ ->
            render()
            requestMoveReceipts()
        }
        render(); return root
    }

    private fun android.view.View.attrColor(attribute: Int) =
        Color(MaterialColors.getColor(this, attribute))

    @Composable
    private fun Header(
        colors: ColorScheme,
        root: LinearLayout,
        titleColor: Color,
        titleView: TextView,
    ) {
        // Reading the counter subscribes this composable to it, so each increment re-runs
        // AutoOrganizeStore.enabled below.
        @Suppress("UNUSED_EXPRESSION") headerVersion.intValue
        val density = LocalDensity.current
        MaterialTheme(colorScheme = colors) {
            val enabled = AutoOrganizeStore.enabled(root.context)
            // onBack dismisses when shown as a dialog and otherwise pops the navigation back
            // stack; the master switch stores its value and bumps the counter so the header
            // reflects it at once.
            OrganizerHeader(
                enabled = enabled,
                onEnabled = {
                    AutoOrganizeStore.setEnabled(root.context, it)
                    headerVersion.intValue += 1
                },
                onBack = {
                    if (showsDialog) dismiss() else NavHostFragment.findNavController(this).popBackStack()
                },
                onAdd = { edit(null) },
                backIcon = {
                    Icon(
                        painterResource(R.drawable.ic_go_back),
                        null,
                        Modifier.size(24.dp),
                        tint = titleColor,
                    )
                },
                addIcon = {
                    Icon(
                        painterResource(R.drawable.ic_plus),
                        null,
                        Modifier.size(24.dp),
                        tint = titleColor,
                    )
                },
                titleStyle = TextStyle(
                    color = titleColor,
                    fontSize = with(density) { titleView.textSize.toSp() },
                    fontFamily = FontFamily(titleView.typeface),
                ),
                showBack = arguments?.getBoolean("automationEmbedded") != true,
            ) {
                // What the organizer moved, with Undo: the history screen in its organizer mode.
                app.obvoto.shared.controls.HeaderAction("History", {
                    // Opens the history screen with the organizer flag set to true.
                    startActivity(Intent(root.context, app.iso.gk.ui.DuplicateHistoryActivity::class.java).putExtra("organizer", true))
                }) { Icon(painterResource(R.drawable.ic_library_list), null, Modifier.size(24.dp), tint = titleColor) }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Opening the sheet marks organizer activity as read.
        AutoOrganizeActivity.unread(requireContext(), false)
        // Only the non-dialog, navigation form asks MainActivity to show the organizer shortcut.
        if (!showsDialog) {
            (activity as? MainActivity)?.showOrganizerShortcut(true)
        }
        val rules = AutoOrganizeStore.rules(requireContext())
        // Permission is requested on every start while at least one rule is enabled.
        if (rules.any { it.enabled }) requestMoveReceipts()
        // dialog is null in the non-dialog form, so the full-screen layout applies only to the
        // dialog.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    @Suppress("DEPRECATION")
    private fun render() {
        displayedRules = AutoOrganizeStore.rules(requireContext())
        updateBody(displayedRules)
    }

    @Suppress("DEPRECATION")
    private fun updateBody(rules: List<AutoOrganizeRule>) {
        // Counts distinct source and destination pairs; two rules moving different keywords from
        // the same source to the same destination count as one pairing.
        val paired = rules.map { it.source.trimEnd(*charArrayOf()) to it.destination.trimEnd(*charArrayOf()) }.distinct().size
        // Example: without Pro and with 2 pairings the status reads "2 / 1 free pairing · Over
        // free allowance", plus " · Preview only" when that capability flag is set.
        val status = if (ProAccess.active) {
            "$paired pairings · Pro unlimited"
        } else {
            "$paired / 1 free pairing · ${
                if (paired <= 1) "Within free allowance" else "Over free allowance"
            }${if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) " · Preview only" else ""}"
        }
        // Each card merges the stored rule with its live progress, if any; without progress the
        // count text is a placeholder and the status comes from AutoOrganizeStore.
        val cards = rules.map { rule ->
            val progress = AutoOrganizeActivity.progress(rule.id)
            OrganizerRuleCardState(
                id = rule.id,
                title = if (rule.allFiles) "All files" else rule.keyword,
                description = if (rule.allFiles) {
                    "Move all files · All file types"
                } else {
                    "Move files with “${rule.keyword}” in the filename"
                },
                source = rule.source,
                destination = rule.destination,
                enabled = rule.enabled,
                scope = (if (rule.includeSubfolders) "Includes subfolders" else "Selected folder only") +
                    if (rule.excludedFolders.isEmpty()) "" else " · ${rule.excludedFolders.size} excluded folders",
                count = progress?.let {
                    "${it.found} found · ${it.moved} moved · ${it.waiting} waiting · ${it.failed} failed${
                        if (it.skipped > 0) " · ${it.skipped} skipped" else ""
                    }"
                } ?: "Matching files: not checked yet",
                status = progress?.phase ?: AutoOrganizeStore.status(
                    requireContext(),
                    rule.id,
                ),
                indeterminate = progress?.active == true && progress.found == 0,
                progress = (progress?.moved ?: 0).toFloat() / (progress?.found ?: 1).coerceAtLeast(1),
                previewPath = progress
                    ?.takeIf { it.active }
                    ?.currentFile
                    ?.takeIf { name -> name.isNotBlank() },
            )
        }
        body.update(cards, status)
    }

    private fun runRule(rule: AutoOrganizeRule) {
        // Returns with no dialog when FileAccessPrompt.requireAccess returns false.
        if (!FileAccessPrompt.requireAccess(requireContext(), "moving matching files")) {
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Move existing matches?")
            .setMessage(
                "${
                    if (rule.allFiles) {
                        "Include all existing files"
                    } else {
                        "Include existing media whose filename contains “${rule.keyword}”"
                    }
                } in this source folder${
                    if (rule.includeSubfolders) " and its subfolders" else ""
                }. Filename conflicts will ask you what to do.",
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Move matches") { _, _ ->
                @Suppress("DEPRECATION")
                val current = AutoOrganizeStore.rules(requireContext())
                    .firstOrNull { it.id == rule.id }
                // The rule is read again so the save starts from its latest stored fields; if it
                // was removed meanwhile, or save returns false, no run starts, but the permission
                // request, toast and render below still happen.
                if (current != null &&
                    AutoOrganizeStore.save(requireContext(), current.copy(enabled = true, runExisting = true))
                ) {
                    // Run the rule now, then once more after a short delay.
                    val appContext = requireContext().applicationContext
                    // The activity's scope keeps the run going after this sheet is dismissed, and
                    // the application context avoids holding the fragment.
                    requireActivity().lifecycleScope.launch {
                        val runner = AutoOrganizeRunner(appContext, mover)
                        try {
                            runner.tick(current.id)
                            // The second tick, 4 seconds after the first, runs the same rule again
                            // with the same runner.
                            delay(4_000)
                            runner.tick(current.id)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (e: Exception) {
                            AutoOrganizeStore.status(
                                appContext,
                                current.id,
                                "Could not finish the manual run. Check folder access and try again.",
                            )
                        }
                    }
                }
                requestMoveReceipts()
                toast("Matching files will move while you browse. Return to albums to see updates.")
                render()
            }.show()
    }

    private fun edit(rule: AutoOrganizeRule?) {
        // The tag check keeps a second editor from opening on repeated taps.
        if (childFragmentManager.findFragmentByTag("rule-editor") != null) return
        // A null rule passes a null ruleId, which is how a new rule is requested.
        AutoOrganizeRuleEditor().apply { arguments = Bundle().apply { putString("ruleId", rule?.id) } }
            .show(childFragmentManager, "rule-editor")
    }

    /**
     * Every message uses the long duration.
     */
    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
}
