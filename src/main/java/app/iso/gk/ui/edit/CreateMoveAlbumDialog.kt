/*
 * Runs album creation and the follow-up move as a sequence of phases held in the phase string:
 * name entry, the folder picker, "creating" and "moving", then "done". The create model's result
 * starts the move on the activity-scoped move model, whose permission and outcome events come back
 * through observers and launchers registered here. Phase and typed name are saved in instance
 * state, so a recreated fragment stays hidden and keeps ignoring events it did not start. Every
 * exit, whether success, cancel or failure, goes through finishHost.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.viewmodel.CreateAlbumViewModel
import app.iso.gk.viewmodel.MoveMediaEvent
import app.iso.gk.viewmodel.MoveMediaViewModel

/**
 * Dialog that asks for a new album name, creates the album in a parent
 * folder chosen through SAF and then moves the pending media into it,
 * returning the outcome to the host activity.
 */
class CreateMoveAlbumDialog : DialogFragment() {

    private val create by viewModels<CreateAlbumViewModel>()
    /**
     * Scoped to the activity, so the move state outlives this dialog's own view model and is
     * shared with the host.
     */
    private val moves by activityViewModels<MoveMediaViewModel>()
    private lateinit var nameInput: AlbumNameInput
    private var restoredName = ""
    /**
     * Observers act only in "moving"; "done" makes later cancels no-ops.
     */
    private var phase = "name"

    private val parentPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri == null) {
                // Dismissing the picker returns null, which ends the whole flow.
                cancelTransfer()
            } else {
                phase = "creating"
                create.create(uri)
            }
        }

    /**
     * System write-consent result: the move starts only on RESULT_OK, otherwise the denial is
     * reported to the move model.
     */
    private val writeAccess =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) moves.beginMove()
            else moves.permissionDenied()
        }

    /**
     * The granted tree, or null if the user backed out, is handed to the move model to decide.
     */
    private val folderAccess =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            moves.folderAccessGranted(uri)
        }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Restored so that onStart keeps the dialog hidden after recreation mid-flow.
        phase = state?.getString(STATE_PHASE) ?: "name"
        restoredName = state?.getString(STATE_NAME) ?: ""

        // contentIfNotHandled makes each result one-shot, so re-observing after recreation does
        // not repeat the move.
        create.result.observe(this) { value ->
            value.contentIfNotHandled?.onSuccess { folder ->
                val uri = create.createdPath
                // A success without a created path cannot be moved into, so it is treated as a
                // failure.
                if (uri == null) fail("Cannot identify the new album location.")
                else {
                    val libraryViewModel = (requireActivity().application as App).libraryViewModel
                    // Reloads albums from the current media list, or an empty list, so the new
                    // album is listed.
                    libraryViewModel.loadAlbums(libraryViewModel.mediaItems.value ?: emptyList(), true)
                    // Set before moveToAlbum so events it emits are not dropped by the phase gates
                    // below.
                    phase = "moving"
                    // The new album starts with a count of 0 and no items.
                    moves.moveToAlbum(Album(folder, 0, emptyList(), uri))
                }
            }?.onFailure { fail(it.message ?: getString(R.string.create_album_failed)) }
        }

        moves.permissionForMove.observe(this) { value ->
            if (phase != "moving") return@observe
            value.contentIfNotHandled?.let {
                writeAccess.launch(IntentSenderRequest.Builder(it).build())
            }
        }
        moves.permissionForMoveFolder.observe(this) { value ->
            if (phase != "moving") return@observe
            value.contentIfNotHandled?.let { folderAccess.launch(it) }
        }
        moves.moveEvent.observe(this) { value ->
            if (phase != "moving") return@observe
            // Queued returns the request id and copy flag, Complete the moved ids,
            // AlreadyInDestination an empty intent; any other event is ignored.
            when (val event = value.contentIfNotHandled) {
                is MoveMediaEvent.Queued -> finishTransfer(Intent()
                    .putExtra("move_queue_request_id", event.requestId)
                    .putExtra("app.iso.gk.COPY_MODE", moves.copyOnly))
                is MoveMediaEvent.Complete -> finishTransfer(Intent()
                    .putExtra("app.iso.gk.MOVED_IDS", moves.completedMoveIds.toLongArray()))
                MoveMediaEvent.Canceled -> cancelTransfer()
                MoveMediaEvent.Error -> fail("Could not start the transfer. Check folder access and try again.")
                is MoveMediaEvent.AlreadyInDestination -> finishTransfer(Intent())
                else -> Unit
            }
        }
    }

    override fun onCreateDialog(state: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        nameInput = AlbumNameInput(builder.context, restoredName)
        return builder
            .setTitle(R.string.create_album)
            .setMessage(R.string.create_album_location_hint)
            .setView(nameInput.view)
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelTransfer() }
            .setPositiveButton(R.string.choose_location, null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            // A null name leaves the dialog open for correction.
            val albumName = nameInput.validatedName() ?: return@setOnClickListener
            create.setPendingName(albumName)
            phase = "picker"
            // Hidden rather than dismissed so the fragment stays alive for the picker and move
            // callbacks.
            dialog?.hide()
            // Opens the picker at the primary storage Pictures folder as its initial location.
            parentPicker.launch(
                DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:Pictures"
                )
            )
        }
        // In any later phase the dialog stays hidden; only the name phase shows it with focus on
        // the input.
        if (phase != "name") dialog?.hide() else nameInput.focusOnShow(dialog?.window)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PHASE, phase)
        // The input exists only once onCreateDialog has run, so otherwise the restored name is
        // kept.
        outState.putString(STATE_NAME, if (::nameInput.isInitialized) nameInput.text else restoredName)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Back press or an outside tap ends the flow like the Cancel button.
        cancelTransfer()
        super.onCancel(dialog)
    }

    private fun fail(message: String) {
        phase = "done"
        // Any started move is cancelled before the error is shown and the host closed.
        moves.cancelMove()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.create_album).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
        finishHost(Activity.RESULT_CANCELED, null)
    }

    private fun cancelTransfer() {
        // Guard so a second cancel, such as onCancel after a finish, does nothing.
        if (phase == "done") return
        phase = "done"
        moves.cancelMove()
        finishHost(Activity.RESULT_CANCELED, null)
    }

    private fun finishTransfer(data: Intent) {
        phase = "done"
        finishHost(Activity.RESULT_OK, data)
    }

    private fun finishHost(result: Int, data: Intent?) {
        // When hosted by the move picker, hand the result back and close it.
        if (requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
            requireActivity().setResult(result, data)
            requireActivity().finish()
        }
        // Allows state loss because this can run from result callbacks after state has been saved.
        dismissAllowingStateLoss()
    }

    companion object {
        const val TAG = "create_move_album"
        private const val STATE_PHASE = "phase"
        private const val STATE_NAME = "name"
    }
}
