/*
 * Shows a bottom-sheet editor where the user picks which navigation destinations appear in the
 * bottom bar and arranges their order, then saves or resets that arrangement. Three lists carry
 * the editing state: barOrder is the bar sequence, shown holds the selected ids, and order is the
 * list the editor displays, rebuilt from the other two by groupSelectedFirst. Compose state
 * snapshots mirror order and shown so the editor redraws after each toggle or reorder. Saving or
 * resetting persists through NavigationCustomization, asks MainActivity to refresh, posts RESULT
 * to the parent fragment manager and dismisses the sheet.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.NavigationCustomization
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.screens.BottomBarArrangementEditor
import app.obvoto.shared.screens.addBottomBarDestination
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomBarOrganizationSheet : BottomSheetDialogFragment() {
    /**
     * Display sequence handed to the editor: selected ids in bar order first, then unselected ids
     * in alphabetical order.
     */
    private val order = mutableListOf<Int>()
    /**
     * Ids currently checked for the bottom bar; unchecking removes an id only from here.
     */
    private val shown = mutableSetOf<Int>()
    /**
     * Bar sequence that gets persisted; it can still contain ids that are no longer in shown.
     */
    private val barOrder = mutableListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        val s = NavigationCustomization.initial(ctx)
        // Saved instance state takes precedence over the stored arrangement, so unsaved edits
        // survive recreation of the fragment.
        barOrder += savedInstanceState?.getIntArray("barOrder")?.toList() ?: s.order
        shown += savedInstanceState?.getIntArray("shown")?.toSet() ?: s.shown
        order += savedInstanceState?.getIntArray("order")?.toList() ?: NavigationCustomization.getAlphabeticalOptions().map { it.id }
        // Rebuilds order from barOrder and shown, replacing whatever order was restored or seeded
        // just above.
        groupSelectedFirst()
    }

    private fun groupSelectedFirst() {
        order.clear()
        // Filtering barOrder keeps the bar's own sequence; for example, barOrder [A, B, C] with
        // shown {C, A} contributes [A, C].
        order += barOrder.filter(shown::contains)
        // Unselected ids come from the alphabetical option list, so their position in barOrder has
        // no effect here.
        order += NavigationCustomization.getAlphabeticalOptions().map { it.id }.filterNot(shown::contains)
    }

    /**
     * All three lists are written as int arrays under the keys that onCreate reads back.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putIntArray("order", order.toIntArray())
        out.putIntArray("barOrder", barOrder.toIntArray())
        out.putIntArray("shown", shown.toIntArray())
        super.onSaveInstanceState(out)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // The active profile name becomes the first line of the description text.
        val subtitle = GalleryProfiles.active(ctx).name + "\nSelected destinations stay in your chosen bottom-bar order. Unselected destinations are alphabetical below. Drag selected items to reorder. Settings stays available. Recycle Bin also stays in settings."
        val byId = NavigationCustomization.options.associateBy { it.id }
        // Titles of these ids get a " · Bottom bar" suffix through optionTitle.
        val pinned = setOf(R.id.recycleBinNavItem, R.id.bottomProfiles, R.id.filesFragment)
        val moveUp = ctx.getString(R.string.reorder_move_up)
        val moveDown = ctx.getString(R.string.reorder_move_down)
        // Immutable copies are used because Compose only notices a change when the state value is
        // replaced; in-place edits to order or shown alone would not trigger a redraw.
        val orderState = mutableStateOf(order.toList())
        val shownState = mutableStateOf(shown.toSet())
        return ComposeView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                    BottomBarArrangementEditor(
                        modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                        description = subtitle,
                        entries = orderState.value,
                        key = Int::toString,
                        title = { id -> optionTitle(byId, pinned, id) },
                        isShown = shownState.value::contains,
                        canToggle = { id -> id != R.id.bottomSettings },
                        onToggle = { id, checked ->
                            if (checked) {
                                // addBottomBarDestination returns a new sequence built from the
                                // current bar, the selection, the id and the settings id; its
                                // result replaces barOrder's contents.
                                val next = addBottomBarDestination(barOrder, shown, id, R.id.bottomSettings)
                                barOrder.clear(); barOrder += next
                                // The id is added to shown after computing the new sequence, so
                                // the helper sees the selection as it was before this toggle.
                                shown += id
                            } else {
                                // Only the selection changes; groupSelectedFirst then moves the id
                                // into the alphabetical section.
                                shown.remove(id)
                            }
                            groupSelectedFirst()
                            shownState.value = shown.toSet()
                            orderState.value = order.toList()
                        },
                        onReorder = { keys ->
                            order.clear()
                            order += keys.map(String::toInt)
                            barOrder.clear(); barOrder += order
                            orderState.value = order.toList()
                        },
                        moveUpLabel = moveUp,
                        moveDownLabel = moveDown,
                        handleDescription = { id -> ctx.getString(R.string.reorder_item, optionTitle(byId, pinned, id)) },
                        listModifier = Modifier.nestedScroll(rememberNestedScrollInteropConnection()),
                        descriptionStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                        descriptionPadding = PaddingValues(0.dp),
                        handleIcon = bottomBarOrganizationDragHandleIcon,
                        header = {
                            val typography = MaterialTheme.typography
                            ScreenHeader(
                                "Bottom bar organization",
                                typography.headlineSmall.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp),
                                actions = {
                                    HeaderAction("Close", ::dismiss, icon = { Icon(Icons.Default.Close, contentDescription = null) })
                                }
                            )
                        },
                        onSave = {
                            NavigationCustomization.save(ctx, NavigationCustomization.Arrangement(barOrder.toList(), shown.toSet()))
                            refresh()
                            dismiss()
                        },
                        onReset = {
                            NavigationCustomization.reset(ctx)
                            refresh()
                            dismiss()
                        },
                    )
                }
            }
        }
    }

    /**
     * getValue throws if the id is missing from NavigationCustomization.options, so every id that
     * is displayed must exist there.
     */
    private fun optionTitle(byId: Map<Int, NavigationCustomization.Option>, pinned: Set<Int>, id: Int): String =
        byId.getValue(id).title + if (id in pinned) " · Bottom bar" else ""

    private fun refresh() {
        (activity as? MainActivity)?.refreshBottomCustomization()
        // Posts an empty bundle under RESULT; listeners get only the signal that the arrangement
        // changed.
        parentFragmentManager.setFragmentResult(RESULT, Bundle())
    }

    override fun onStart() {
        // This runs after super.onStart, so the dialog and its bottom-sheet view already exist.
        super.onStart()
        (dialog as? BottomSheetDialog)?.let { dialog ->
            dialog.findViewById<View>(R.id.design_bottom_sheet)?.apply {
                // Forces the sheet container to full height so the editor list can use the whole
                // screen.
                layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            }
            // Opens the sheet fully expanded instead of in a partially collapsed state.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        /**
         * Fragment-result key that parents listen on for arrangement changes.
         */
        const val RESULT = "bottom_bar_arrangement_changed"
    }
}
