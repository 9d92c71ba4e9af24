/*
 * Accessibility semantics for a row's handle. It always sets the description. An enabled row gets
 * move up and move down custom actions, each added only when targetForStep finds a target one step
 * away in that direction. A disabled row is marked disabled and gets no actions. The actions
 * receive the same state holders, list state and save callback that the drag code uses.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled

private class HandleSemanticsLambda(
    private val handleDescription: (Reorderable) -> String,
    private val entry: Reorderable,
    private val entryEnabled: Boolean,
    private val id: String,
    private val moveUpLabel: String,
    private val moveDownLabel: String,
    private val currentEnabledDelegate: State<Boolean>,
    private val draggedDelegate: MutableState<String?>,
    private val orderedDelegate: MutableState<List<Reorderable>>,
    private val key: (Reorderable) -> String,
    private val currentCanReorderDelegate: State<(List<String>?) -> Boolean>,
    private val listState: LazyListState,
    private val currentSaveDelegate: State<(List<String>) -> Unit>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = handleDescription(entry)
        if (entryEnabled) {
            // Which actions are offered is worked out each time this block runs, from the current
            // values in the state holders.
            semantics.customActions = buildList {
                // Step -1 asks for a target above this row, and a null result leaves the move up
                // action out.
                if (targetForStep(currentEnabledDelegate, draggedDelegate, orderedDelegate, key, currentCanReorderDelegate, id, -1) != null) {
                    add(CustomAccessibilityAction(moveUpLabel, HandleMoveUpAction(id, currentEnabledDelegate, draggedDelegate, orderedDelegate, key, currentCanReorderDelegate, listState, currentSaveDelegate)))
                }
                // Step 1 makes the same check below the row for move down.
                if (targetForStep(currentEnabledDelegate, draggedDelegate, orderedDelegate, key, currentCanReorderDelegate, id, 1) != null) {
                    add(CustomAccessibilityAction(moveDownLabel, HandleMoveDownAction(id, currentEnabledDelegate, draggedDelegate, orderedDelegate, key, currentCanReorderDelegate, listState, currentSaveDelegate)))
                }
            }
        } else {
            semantics.disabled()
        }
    }
}
