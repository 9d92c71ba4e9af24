/*
 * Hosts two automation pages, "Auto Organize" and "Auto Duplicate Scan", either as a full-screen
 * dialog or as a navigation destination. The Compose layout supplies the header, the tabs, a
 * settings button and, in dialog mode, a bottom navigation bar. A FragmentContainerView embedded
 * in the layout holds the active page as a child fragment. The selected tab is Compose state that
 * is saved to the bundle. Tab taps and swipes both go through select(), which updates the swipe
 * layout and swaps the child fragment.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.ToolBottomNavigation
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.PageActionButton
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.screens.AutomationsLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

class AutomationsPage : DialogFragment() {
    private val pages = listOf("Auto Organize", "Auto Duplicate Scan")
    /**
     * Compose state, so SectionTabs recomposes whenever select() changes it.
     */
    private var selected by mutableStateOf(pages.first())

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme)
        // Restores the tab after recreation and falls back to the first page when no saved value
        // exists.
        selected = state?.getString("page") ?: pages.first()
    }

    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); out.putString("page", selected) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val context = requireContext()
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; ExpandedHeaderActions.applyPageBackground(this) }
        // The toolbar's title view supplies the text style for the compose header.
        val title = MaterialToolbar(context).apply { setTitle("Automations") }.let { toolbar ->
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().first { it.text == "Automations" }
        }
        // This button is never added to the layout; it only provides the typeface for the tabs and
        // the settings button's text style.
        val tabs = MaterialButton(context, null, R.attr.materialButtonOutlinedStyle)
        // Theme attributes are resolved against the content view and converted to Compose colors
        // for the tabs and the settings button.
        val accent = content.colorAttr(R.attr.colorPrimary)
        val outline = content.colorAttr(R.attr.colorOutline)
        content.addView(ComposeView(context).apply {
            tag = "shared.automations.page"
            // The composition is disposed only when the view tree's lifecycle is destroyed, not
            // when the view is merely detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val density = LocalDensity.current
                // The content slot's factory posts a check that runs only while the fragment is
                // added and its state is not saved. If the container has no child, it opens the
                // selected page. If a child exists but its view has no parent, that view is
                // re-added to the container.
                AutomationsLayout(
                    header = {
                        ScreenHeader("Automations", title.headerStyle(density), Modifier.height(56.dp).padding(start = 4.dp, end = 16.dp), 0.dp, actions = {
                            HeaderAction("Back", ::close) { Icon(painterResource(R.drawable.ic_go_back), null, Modifier.size(24.dp), Color(title.currentTextColor)) }
                            androidx.compose.foundation.layout.Spacer(Modifier.width(20.dp))
                        })
                    },
                    tabs = { SectionTabs(pages, selected, ::select, style = TextStyle(fontFamily = FontFamily(tabs.typeface)), accent = accent) },
                    content = { modifier ->
                        androidx.compose.ui.viewinterop.AndroidView(
                            modifier = modifier,
                            factory = { factory -> FragmentContainerView(factory).apply { id = R.id.automationPageContent; post { if (isAdded && !childFragmentManager.isStateSaved) { val child = childFragmentManager.findFragmentById(id); if (child == null) openPage() else if (child.view?.parent == null) child.view?.let { addView(it) } } } } }
                        )
                    },
                    actions = {
                        androidx.compose.material3.MaterialTheme(androidx.compose.material3.lightColorScheme(primary = accent, outline = outline)) {
                            // The light scheme gives the action button the theme's accent and
                            // outline colors instead of the Material defaults.
                            PageActionButton("Settings", ::settings, tabs.headerStyle(density).copy(color = accent), contentDescription = "Automation settings")
                        }
                    },
                    footer = { if (showsDialog) { ToolBottomNavigation.Content(requireActivity(), R.id.toolsAutomation, beforeNavigate = { action -> dismiss(); action() }) } }
                )
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Only a dialog needs to pad itself by the system bar insets; the insets are returned
        // unconsumed.
        if (showsDialog) ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets -> insets.getInsets(WindowInsetsCompat.Type.systemBars()).let { v.setPadding(it.left, it.top, it.right, it.bottom) }; insets }
        // The swipe layout is the root view, which is what lets updateSwipe() reach it through the
        // view property.
        return SwipeTabsLayout(context).apply { addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }

    private fun View.colorAttr(attr: Int) = MaterialColors.getColor(this, attr).let(::Color)
    private fun TextView.headerStyle(density: Density) = TextStyle(color = Color(currentTextColor), fontSize = with(density) { textSize.toSp() }, fontFamily = FontFamily(typeface))
    /**
     * A dialog is dismissed; otherwise the navigation back stack is popped.
     */
    private fun close() { if (showsDialog) dismiss() else NavHostFragment.findNavController(this).popBackStack() }
    /**
     * The tag check stops a second settings sheet from opening. The first tab opens settings at
     * "organizer", and any other selection opens it at "automation".
     */
    private fun settings() { if (childFragmentManager.findFragmentByTag("automation-page-settings") == null) SettingsOffCanvas().also { it.arguments = Bundle().apply { putString("initialPage", if (selected == pages.first()) "organizer" else "automation") } }.show(childFragmentManager, "automation-page-settings") }
    /**
     * Selecting the current page does nothing, which avoids replacing the child fragment for no
     * reason.
     */
    private fun select(page: String) { if (page != selected) { selected = page; updateSwipe(); openPage() } }

    /**
     * Gives the swipe layout the page list and the current selection, so a swipe calls back into
     * select().
     */
    private fun updateSwipe() { (view as? SwipeTabsLayout)?.pages(pages, selected, ::select) }

    /**
     * Syncs the swipe layout once the root view exists, since view is null before this point.
     */
    override fun onViewCreated(view: View, state: Bundle?) { super.onViewCreated(view, state); updateSwipe() }

    private fun openPage() {
        // Committing a transaction after the state is saved throws IllegalStateException, so the
        // swap is skipped.
        if (childFragmentManager.isStateSaved) return
        val page = when (selected) {
            // For example, "Auto Organize" creates an AutoOrganizeSheet flagged as embedded, and
            // any other selection creates AutoDuplicateScanPage.
            pages.first() -> AutoOrganizeSheet().also { it.arguments = Bundle().apply { putBoolean("automationEmbedded", true) } }
            else -> AutoDuplicateScanPage()
        }
        // Replacing, rather than adding, keeps at most one page fragment in the container.
        childFragmentManager.beginTransaction().replace(R.id.automationPageContent, page).commit()
    }

    /**
     * The dialog window is stretched to full screen here; when the fragment is not shown as a
     * dialog, dialog is null and nothing happens.
     */
    override fun onStart() { super.onStart(); dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
}
