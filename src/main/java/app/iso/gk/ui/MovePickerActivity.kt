package app.iso.gk.ui

import android.os.Bundle
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import app.iso.gk.main.App
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.viewmodel.MoveMediaViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * Takes the items queued in [App.pendingMoveItems], starts a move or copy for them and opens
 * the album destination sheet. Finishes at once when nothing is queued.
 */
@AndroidEntryPoint(ThemedActivity::class)
class MovePickerActivity : Hilt_MovePickerActivity() {

    private val moves: MoveMediaViewModel by viewModels()

    /**
     * Any result other than OK, including the user backing out, is reported as a denied
     * permission.
     */
    private val writeAccess = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) moves.beginMove() else moves.permissionDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moves.permissionForMove.observe(this) { consumable ->
            consumable.contentIfNotHandled?.let {
                writeAccess.launch(IntentSenderRequest.Builder(it).build())
            }
        }

        // Marks the intent as a move picker. This runs before the saved-state check below.
        intent.putExtra("app.iso.gk.MOVE_PICKER", true)
        // On recreation the first onCreate already started the move and emptied the queue.
        if (savedInstanceState != null) return
        // The shared queue is cleared as it is read, so a later launch cannot start the same items
        // again.
        val items = App.pendingMoveItems.also { App.pendingMoveItems = emptyList() }
        if (items.isEmpty()) {
            finish()
            return
        }
        // Without the extra, the items are moved rather than copied.
        moves.startMove(items, intent.getBooleanExtra("app.iso.gk.COPY_MODE", false))
        AlbumsDestinationSheet.open(supportFragmentManager)
    }
}
