/*
 * Hosts a full-screen dialog for creating or editing one auto-organize rule: a source folder, a
 * destination folder, a keyword or the all-files option, a subfolder flag and a list of excluded
 * folders. The draft lives in plain fragment fields that are seeded from saved state or the stored
 * rule, written back to the saved-state bundle, and changed by the folder-picker result and the
 * Compose editor callbacks. Each change bumps a Compose counter so the shared editor redraws from
 * those fields. Saving checks the draft and asks for file access when the rule is enabled, then
 * hands the rule to AutoOrganizeStore and posts a "rule-saved" fragment result.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.SourceFolderPickerActivity
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FileAccessPrompt
import app.obvoto.shared.screens.OrganizerEditorContent
import app.obvoto.shared.screens.OrganizerEditorState
import app.obvoto.shared.screens.OrganizerExcludedFolder
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.UUID

class AutoOrganizeRuleEditor : DialogFragment() {
    private var source = ""
    private var destination = ""
    private var pickingDestination = false
    private var pickingExclusion = false
    private var draftKeyword = ""
    private var draftRecursive = true
    private var draftAllFiles = false
    private val excludedFolders = mutableListOf<String>()
    /**
     * Compose does not observe the plain fields above, so this snapshot counter is the only thing
     * that makes the editor recompose after they change.
     */
    private val revision = mutableIntStateOf(0)
    /**
     * Registered as a field initializer because an activity-result launcher has to be registered
     * before the fragment is started. The two picking flags set in choose() decide which draft
     * field the returned path fills.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")?.let {
                // An exclusion is kept only if it lies inside the current source and is not the
                // source itself; a path that is already listed is not added again.
                if (pickingExclusion) {
                    val excluded = it.trimEnd(*charArrayOf())
                    if (source.isBlank() || excluded == source.trimEnd(*charArrayOf()) || !AutoOrganizeRule.within(excluded, source)) {
                        Toast.makeText(requireContext(), "Choose a folder inside the source folder", Toast.LENGTH_LONG).show()
                    } else if (excluded !in excludedFolders) excludedFolders.add(excluded)
                    refreshExclusions()
                } else if (pickingDestination) destination = it else {
                    // Changing the source drops every exclusion that is not strictly inside the
                    // new source, so the list never points outside it.
                    source = it
                    excludedFolders.removeAll { excluded ->
                        excluded == source.trimEnd(*charArrayOf()) || !AutoOrganizeRule.within(excluded, source)
                    }
                    refreshExclusions()
                }
                refreshPaths()
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setStyle(STYLE_NORMAL, R.style.AppTheme)
        // The arguments carry the id of the rule being edited; when that id is missing or no
        // stored rule matches it, the draft starts from defaults.
        val rules = AutoOrganizeStore.rules(requireContext())
        val old = rules.firstOrNull { it.id == arguments?.getString("ruleId") }
        // Saved instance state wins over the stored rule, so edits survive recreation. Once a
        // bundle exists, its Boolean values are always used, because getBoolean never returns
        // null.
        source = state?.getString("source") ?: old?.source ?: ""
        destination = state?.getString("destination") ?: old?.destination ?: ""
        draftKeyword = state?.getString("keyword") ?: old?.keyword ?: ""
        draftAllFiles = state?.getBoolean("allFiles") ?: old?.allFiles ?: false
        draftRecursive = state?.getBoolean("recursive") ?: old?.includeSubfolders ?: true
        // onCreate runs once for each fragment instance, so this addAll does not duplicate
        // entries.
        excludedFolders.addAll(
            state?.getStringArrayList("excludedFolders") ?: old?.excludedFolders ?: emptyList()
        )
        // The picking flags are restored so that a picker result arriving after recreation still
        // goes to the right field.
        pickingExclusion = state?.getBoolean("pickingExclusion") ?: false
        pickingDestination = state?.getBoolean("pickingDestination") ?: false
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("source", source)
        out.putString("destination", destination)
        out.putString("keyword", draftKeyword)
        out.putBoolean("recursive", draftRecursive)
        out.putBoolean("allFiles", draftAllFiles)
        out.putBoolean("pickingDestination", pickingDestination)
        out.putBoolean("pickingExclusion", pickingExclusion)
        out.putStringArrayList("excludedFolders", ArrayList(excludedFolders))
    }

    private fun column() = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Both refresh helpers only bump the shared counter; keeping them separate only names why the
     * redraw is needed.
     */
    private fun refreshPaths() { revision.intValue++ }

    private fun refreshExclusions() { revision.intValue++ }

    /**
     * Flags are set before the launch because the result callback reads them. An exclusion pick
     * passes into = false, so the picker opens as a source picker and not as a destination picker.
     */
    private fun choose(into: Boolean, excluded: Boolean = false) {
        pickingExclusion = excluded
        pickingDestination = into
        picker.launch(Intent(requireContext(), SourceFolderPickerActivity::class.java)
            .putExtra("app.iso.gk.SOURCE_PICKER", true)
            .putExtra("app.iso.gk.DESTINATION_PICKER", into)
            .putExtra("app.iso.gk.START_ALBUMS_TAB", true))
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = column()
        ExpandedHeaderActions.applyPageBackground(root)
        // The title depends on whether a ruleId argument exists, the same test save() uses to tell
        // editing from adding.
        SharedSheetHeader.form(
            root,
            if (arguments?.getString("ruleId") == null) "Add rule" else "Edit rule",
            { dismiss() },
            { save() }
        )
        // These two views are never added to the layout. Their themed text colour, size and
        // typeface are read by textStyleOf so the Compose text matches the View styling.
        val valueStyle = TextView(requireContext())
        val toggleStyle = MaterialSwitch(requireContext())
        val editorView = ComposeView(requireContext()).also { editor ->
            editor.tag = "shared.organizer.editor"
            // Disposes the composition when the fragment's view tree lifecycle is destroyed rather
            // than on window detach.
            editor.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // Builds the Compose colour scheme from the current theme attributes so the shared
            // editor follows the app theme; slots that are not set keep the light defaults.
            val sharedColorScheme = lightColorScheme(
                primary = editor.attrColor(R.attr.colorPrimary),
                onPrimary = editor.attrColor(R.attr.colorOnPrimary),
                surfaceContainer = editor.attrColor(R.attr.colorSurfaceContainer),
                surfaceVariant = editor.attrColor(R.attr.colorSurfaceVariant),
                onSurface = editor.attrColor(R.attr.colorOnSurface),
                onSurfaceVariant = editor.attrColor(R.attr.colorOnSurfaceVariant),
                outline = editor.attrColor(R.attr.colorOutline)
            )
            editor.setContent {
                MaterialTheme(colorScheme = sharedColorScheme) {
                    EditorContent(valueStyle, toggleStyle)
                }
            }
        }
        // Zero height with weight 1 lets the editor fill whatever vertical space the header
        // leaves.
        root.addView(editorView, LinearLayout.LayoutParams(-1, 0, 1f))
        // Pads the root by the system bars and the keyboard, so the form and header stay visible
        // when the keyboard opens. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            view.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom); insets
        }
        return root
    }

    private fun ComposeView.attrColor(attr: Int): Color = Color(MaterialColors.getColor(this, attr))

    @Composable
    private fun EditorContent(valueStyle: TextView, toggleStyle: MaterialSwitch) {
        // Reading the counter makes the editor recompose after each refresh.
        revision.intValue
        val density = LocalDensity.current
        val visibleExclusions =
            excludedFolders
        // Every recomposition rebuilds the state from the current fields, so the editor never
        // holds its own copy of the draft.
        OrganizerEditorContent(
            state = OrganizerEditorState(
                source = source,
                destination = destination,
                keyword = draftKeyword,
                allFiles = draftAllFiles,
                recursive = draftRecursive,
                exclusions = visibleExclusions.map {
                    // The label is the raw path; no shorter display name is derived.
                    OrganizerExcludedFolder(path = it, label = it)
                }
            ),
            onSource = remember(this) { { choose(false) } },
            onDestination = remember(this) { { choose(true) } },
            onExclude = remember(this) {
                {
                    // Exclusions have to be checked against a source, so picking one is refused
                    // until a source exists.
                    if (source.isBlank()) {
                        Toast.makeText(requireContext(), "Choose the source folder first", Toast.LENGTH_LONG).show()
                    } else {
                        choose(false, excluded = true)
                    }
                }
            },
            onRemoveExclusion = remember(this) {
                { folder ->
                    excludedFolders.remove(folder)
                    refreshExclusions()
                }
            },
            onKeyword = remember(this) {
                { value ->
                    draftKeyword = value
                    refreshPaths()
                }
            },
            onAllFiles = remember(this) {
                { value ->
                    draftAllFiles = value
                    refreshPaths()
                }
            },
            onRecursive = remember(this) {
                { value ->
                    draftRecursive = value
                    refreshPaths()
                }
            },
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
            textStyle = with(density) { textStyleOf(valueStyle) },
            toggleStyle = with(density) { textStyleOf(toggleStyle) }
        )
    }

    /**
     * A Density receiver is needed because TextView.textSize is in pixels and toSp converts it
     * with the current screen density.
     */
    private fun Density.textStyleOf(view: TextView) = TextStyle(
        color = Color(view.currentTextColor),
        fontSize = view.textSize.toSp(),
        fontFamily = FontFamily(view.typeface)
    )

    /**
     * Stretches the dialog window to fill the screen; this is done in onStart because the dialog
     * window exists by then.
     */
    override fun onStart() { super.onStart(); dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }

    private fun save() {
        // The keyword is trimmed for both the check and the stored rule, so a keyword made only of
        // spaces counts as missing unless All files is on.
        val keyword = draftKeyword.trim()
        if (source.isBlank() || destination.isBlank() || (!draftAllFiles && keyword.isBlank())) {
            Toast.makeText(requireContext(), "Choose both folders and enter a keyword or enable All files", Toast.LENGTH_LONG).show()
            return
        }
        if (source.trimEnd(*charArrayOf()) == destination.trimEnd(*charArrayOf())) {
            Toast.makeText(requireContext(), "Choose a different destination", Toast.LENGTH_LONG).show()
            return
        }
        // Rules are read again at save time rather than reusing the copy from onCreate, so a rule
        // deleted while the editor was open is caught here.
        val rules = AutoOrganizeStore.rules(requireContext())
        val id = arguments?.getString("ruleId")
        val old = rules.firstOrNull { it.id == id }
        if (id != null && old == null) {
            Toast.makeText(requireContext(), "This rule was removed. Close and add a new rule.", Toast.LENGTH_LONG).show()
            return
        }
        val rule = if (old == null)
            // A new rule gets a fresh random UUID. An edited rule is copied, so its id and any
            // fields not listed here are kept.
            AutoOrganizeRule(UUID.randomUUID().toString(), source, keyword, destination, includeSubfolders = draftRecursive, allFiles = draftAllFiles, excludedFolders = excludedFolders.toList())
        else old.copy(source = source, keyword = keyword, destination = destination, includeSubfolders = draftRecursive, allFiles = draftAllFiles, excludedFolders = excludedFolders.toList())
        // When the rule is enabled, saving stops silently if requireAccess returns false.
        if (rule.enabled && !FileAccessPrompt.requireAccess(requireContext(), "saving an active organizer rule")) return
        // A false result from the store is treated as the free-tier pairing limit. The tag lookup
        // keeps a second Pro sheet from stacking on an existing one.
        if (!AutoOrganizeStore.save(requireContext(), rule)) {
            Toast.makeText(requireContext(), "Free allows one folder pairing. Use Pro for unlimited pairings.", Toast.LENGTH_LONG).show()
            if (parentFragmentManager.findFragmentByTag("obvoto-pro") == null) {
                ProSheet().show(parentFragmentManager, "obvoto-pro")
            }
            return
        }
        // The empty bundle only signals that a save happened; listeners reload the rules
        // themselves.
        parentFragmentManager.setFragmentResult("rule-saved", Bundle())
        dismiss()
    }
}
