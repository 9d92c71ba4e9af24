/*
 * Runs a media rename through RenameMediaViewModel inside a dialog that the user cannot dismiss.
 * The view model's progress text becomes the dialog message. Consent requests from the view model
 * are launched as intent senders, and their outcome is passed back to it. Once a summary appears,
 * the dialog shows it, publishes a fragment result under RESULT that may carry the single renamed
 * item, and dismisses itself.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.RenameMediaViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(androidx.fragment.app.DialogFragment::class)
class RenameMediaDialog : Hilt_RenameMediaDialog() {
    private val model: RenameMediaViewModel by viewModels()
    private var resultDelivered = false
    private val permission = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        model.permissionResult(it.resultCode == Activity.RESULT_OK)
    }
    
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        isCancelable = false
        // The selection is a plain field that is not saved with instance state, so a recreated
        // dialog whose model is uninitialized finds it empty and reports an interruption instead
        // of starting.
        if (!model.initialized) {
            if (selected.isEmpty()) model.summary.value = "Rename interrupted. Refresh the library before trying again."
            else model.start(selected, requestedName, fullFileName)
        }
        selected = emptyList()
        // If the intent sender cannot be launched, this is reported as a refused permission so the
        // view model does not wait forever.
        model.consent.observe(this) { it.contentIfNotHandled?.let { sender -> try { permission.launch(IntentSenderRequest.Builder(sender).build()) } catch (e: Exception) { model.permissionResult(false) } } }
        model.progress.observe(this) { (dialog as? AlertDialog)?.setMessage(it) }
        model.summary.observe(this) { finishIfReady() }
    }
    
    override fun onCreateDialog(s: Bundle?): Dialog = MaterialAlertDialogBuilder(requireContext()).setTitle("Rename").setMessage(model.progress.value ?: "Preparing…").setNegativeButton(android.R.string.cancel, null).create()
    /**
     * Replacing the click listener after the dialog is shown stops the button from closing the
     * dialog, so cancelling goes through the view model.
     */
    override fun onStart() { super.onStart(); (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { model.cancel() } }
    override fun onResume() { super.onResume(); finishIfReady() }
    private fun finishIfReady() {
        val message = model.summary.value ?: return
        // A summary that arrives while paused or after state is saved waits for onResume, and the
        // flag makes sure the result is delivered only once.
        if (resultDelivered || !isResumed || parentFragmentManager.isStateSaved) return
        resultDelivered = true
        requireContext().showMessage(message)
        parentFragmentManager.setFragmentResult(RESULT, Bundle().apply { model.renamedSingle?.let { putParcelable("renamedSingle", it) } })
        dismiss()
    }
    
    companion object {
        const val TAG = "rename_media_operation"
        const val RESULT = "rename_media_finished"
    }
    /**
     * The caller must set these before the dialog is created.
     */
    var selected = emptyList<MediaItemObj>()
    var requestedName = ""
    var fullFileName = false
}
