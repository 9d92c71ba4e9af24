/*
 * Moves chosen media and albums to the Recycle Bin through a headless fragment that hands its
 * inputs to a view model. If the model posts a consent IntentSender, the fragment launches it and
 * reports whether the user accepted. Once the model posts a summary and the fragment is resumed,
 * it shows a completion dialog and removes itself. The confirm function adds at most one
 * controller at a time under TAG.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.DeleteCompletion
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.viewmodel.RecycleSelectionViewModel
import app.obvoto.shared.controls.ConfirmationDialog

/** Headless fragment that moves the selection to Recycle Bin, asking for system consent when needed. */
open class RecycleSelectionController : Fragment() {
    /**
     * The model outlives the fragment across recreation, so work in progress continues. The plain
     * fields below do not survive recreation.
     */
    private val model by viewModels<RecycleSelectionViewModel>()
    /**
     * Set by confirm before the fragment is added, then cleared in onCreate.
     */
    var selected = emptyList<MediaItemObj>()
    var folders = emptyList<Album>()
    /**
     * Only RESULT_OK counts as consent. A cancel or any other result code is passed to the model
     * as refusal.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
        model.permissionResult(it.resultCode == Activity.RESULT_OK)
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // The model starts only once. If both lists are empty while the model is uninitialized,
        // the inputs were lost, for example when the system recreated the fragment through its
        // no-argument constructor.
        if (!model.initialized) {
            if (selected.isEmpty() && folders.isEmpty()) {
                model.summary.value = "Delete interrupted; refresh before trying again."
            } else model.start(selected, folders)
        }
        selected = emptyList()
        folders = emptyList()
        // A launch that throws is reported as refusal, so the model can still reach a summary.
        model.consent.observe(this) {
            it.getContentIfNotHandled()?.let { s ->
                try {
                    permission.launch(IntentSenderRequest.Builder(s).build())
                } catch (exception: Exception) {
                    model.permissionResult(false)
                }
            }
        }
        // A summary posted while paused is deferred here; onResume calls finish again to show it.
        model.summary.observe(this) { finish() }
    }

    override fun onResume() {
        super.onResume()
        finish()
    }

    private fun finish() {
        val text = model.summary.value ?: return
        // Committing after state is saved would throw, so the dialog and removal wait for the next
        // resume.
        if (!isResumed || parentFragmentManager.isStateSaved) return
        // For example, a summary containing "could not" gets the title "Delete needs attention".
        // The match ignores case.
        val relevant = listOf("interrupted", "unavailable", "Remaining files", "could not")
            .any { text.contains(it, ignoreCase = true) }
        DeleteCompletion.show(
            requireContext(),
            text,
            model.recycleKeys.toList(),
            if (relevant) "Delete needs attention" else "Delete complete"
        )
        // Removing the fragment frees TAG, so confirm can add a new controller.
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    companion object {
        const val TAG = "recycle_selection"

        /** Asks for confirmation unless skipped in settings, then adds the controller fragment. */
        fun confirm(
            fragment: Fragment,
            items: List<MediaItemObj>,
            albums: List<Album> = emptyList()
        ) {
            // With nothing selected, neither a dialog nor a fragment is created.
            if (items.isEmpty() && albums.isEmpty()) return
            val manager = fragment.parentFragmentManager
            fun delete() {
                // This check prevents a second controller while one is running and ignores taps
                // that come after state was saved.
                if (!manager.isStateSaved &&
                    manager.findFragmentByTag(TAG) == null
                ) {
                    manager.beginTransaction()
                        .add(RecycleSelectionController().apply {
                            selected = items
                            folders = albums
                        }, TAG)
                        .commit()
                }
            }
            if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(fragment.requireContext())) {
                delete()
            } else {
                val activity = fragment.requireActivity()
                // For example, 2 albums holding 40 files give "Delete 2 albums (40 media
                // files)?…".
                val message = if (albums.isEmpty()) "Delete ${items.size} selected files?"
                else "Delete ${albums.size} albums (${items.size} media files)? Their files will stay grouped in Recycle Bin."
                // The dialog is tied to the fragment's view lifecycle. Deletion runs only when
                // close() returns true.
                showSharedDialog(
                    activity,
                    fragment.viewLifecycleOwner,
                    "recycle-selection-confirmation"
                ) { close ->
                    ConfirmationDialog(
                        "Move to Recycle Bin?",
                        message,
                        activity.getString(R.string.delete),
                        { if (close()) delete() },
                        { close() },
                        activity.getString(android.R.string.cancel)
                    )
                }
            }
        }
    }
}
