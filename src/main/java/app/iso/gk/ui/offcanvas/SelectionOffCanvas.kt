/*
 * The bottom sheet shown while items are selected: it shows a count, the selection's groups, a
 * range or single switch and a scrollable row of actions. Callers push content through the
 * setters, which write Compose state so the open sheet redraws, and register listeners for taps,
 * group changes, range mode, cancel, close and height. The window is made non-modal and undimmed,
 * so the grid behind can still be used.
 */
package app.iso.gk.ui.offcanvas

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.galleryActionPainter
import app.iso.gk.utils.SelectionGroupSummary
import app.obvoto.shared.controls.SelectionDrawerAction
import app.obvoto.shared.controls.SelectionDrawerHeader
import app.obvoto.shared.controls.SelectionGroupStrip
import app.obvoto.shared.controls.SelectionModeButtons
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The selection drawer: count, groups of the selection, range mode and the screen's actions. */
class SelectionOffCanvas : BottomSheetDialogFragment() {
    /**
     * id is passed to the action listener on tap; icon and label are resources.
     */
    data class Action(@IdRes val id: Int, @DrawableRes val icon: Int, @StringRes val label: Int)

    /**
     * These values are Compose state, so each setter call redraws the sheet if it is shown, and
     * values set before the view exists are used when it is composed.
     */
    private var countText: CharSequence by mutableStateOf("")
    private var shownActions: List<Action> by mutableStateOf(emptyList())
    private var shownGroups: List<SelectionGroupSummary> by mutableStateOf(emptyList())
    private var range by mutableStateOf(false)
    private var onActionClick: (Int) -> Unit = {}
    private var onGroupClicked: (SelectionGroupSummary) -> Unit = {}
    private var onGroupRemoved: (SelectionGroupSummary) -> Unit = {}
    private var onRangeModeChanged: (Boolean) -> Unit = {}
    private var onUserCancel: () -> Unit = {}
    /**
     * Nullable so a caller can remove the close listener by passing null.
     */
    private var onClosed: (() -> Unit)? = null
    private var onHeightChanged: (Int) -> Unit = {}

    fun setCount(text: CharSequence) { countText = text }
    fun setActions(list: List<Action>) { shownActions = list }
    /**
     * Action is a data class, so an equal list compares equal and is not assigned, which avoids a
     * redraw.
     */
    fun updateActions(list: List<Action>) { if (list != shownActions) shownActions = list }
    fun setGroups(list: List<SelectionGroupSummary>) { shownGroups = list }
    fun setRangeMode(enabled: Boolean) { range = enabled }
    fun setOnActionClick(listener: (Int) -> Unit) { onActionClick = listener }
    fun setOnGroupClicked(listener: (SelectionGroupSummary) -> Unit) { onGroupClicked = listener }
    fun setOnGroupRemoved(listener: (SelectionGroupSummary) -> Unit) { onGroupRemoved = listener }
    fun setOnRangeModeChanged(listener: (Boolean) -> Unit) { onRangeModeChanged = listener }
    fun setOnUserCancel(listener: () -> Unit) { onUserCancel = listener }
    fun setOnClosed(listener: (() -> Unit)?) { onClosed = listener }
    fun setOnHeightChanged(listener: (Int) -> Unit) {
        onHeightChanged = listener
        // If the sheet is already laid out, the new listener gets the current height at once
        // instead of waiting for the next layout.
        view?.let { if (it.height > 0) listener(it.height) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // The listener fires only when the height changes, not on every layout pass.
            addOnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
                if (bottom - top != oldBottom - oldTop) onHeightChanged(v.height)
            }
            setContent {
                SharedAndroidTheme(this) {
                    Column(Modifier.fillMaxWidth()) {
                        SelectionDrawerHeader(
                            count = countText.toString(),
                            closeDescription = stringResource(R.string.cancel),
                            onClose = { onUserCancel(); dismissAllowingStateLoss() },
                            closeIcon = selectionCloseIcon,
                            modes = {
                                SelectionModeButtons(
                                    range = range,
                                    rangeDescription = "Range selection",
                                    singleDescription = "Single selection",
                                    onChange = { range = it; onRangeModeChanged(it) },
                                )
                            },
                            groups = { modifier ->
                                SelectionGroupStrip(
                                    shownGroups, onGroupClicked, onGroupRemoved,
                                    focusDescription = { "${it.label}, ${it.count}" },
                                    removeDescription = { "Remove ${it.label}" },
                                    modifier = modifier,
                                )
                            },
                        )
                        // The actions scroll sideways when they are wider than the sheet.
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                            shownActions.forEach { action ->
                                SelectionDrawerAction(
                                    label = stringResource(action.label),
                                    icon = galleryActionPainter(action.icon),
                                    onClick = { onActionClick(action.id) },
                                )
                            }
                        }
                    }
                }
            }
        }

    override fun onStart() {
        super.onStart()
        // The grid above stays usable while the drawer is open.
        dialog?.window?.apply {
            // FLAG_NOT_TOUCH_MODAL passes touches outside the sheet to the window behind, and
            // clearing FLAG_DIM_BEHIND keeps that window undimmed.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Runs when the user cancels with back or a tap outside.
        onUserCancel()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether from the close button, a cancel or the caller.
        onClosed?.invoke()
    }
}
