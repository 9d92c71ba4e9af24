/*
 * Shows AlbumsFragment inside a bottom sheet, using a container view created in code, and opens
 * the sheet fully expanded at 90% of screen height. Back presses at the activity level are
 * forwarded to the dialog's dispatcher, whose callback cancels the dialog. Cancelling calls
 * cancelMove on the activity-scoped MoveMediaViewModel and finishes a move-picker or
 * DuplicateFolderPickerActivity host with RESULT_CANCELED.
 */
package app.iso.gk.ui.edit

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels

import app.iso.gk.R
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.viewmodel.MoveMediaViewModel

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import android.app.Activity
import android.app.Dialog

class AlbumsDestinationSheet : BottomSheetDialogFragment() {
    private val moves: MoveMediaViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to this fragment's lifecycle. When the dialog is not a ComponentDialog it
        // dismisses instead, and that path does not go through onCancel.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val dialog = dialog
                    if (dialog is ComponentDialog) dialog.onBackPressedDispatcher.onBackPressed()
                    else dismiss()
                }
            }
        )
    }

    /**
     * Cancelling rather than dismissing makes onCancel run, so the pending move is cancelled.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { dialog ->
            (dialog as ComponentDialog).onBackPressedDispatcher.addCallback(
                this,
                object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { dialog.cancel() } }
            )
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FrameLayout(requireContext()).apply { id = CONTAINER }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the child fragment is restored into the same container, so adding
        // another would duplicate it; commitNow attaches it synchronously.
        if (childFragmentManager.findFragmentById(CONTAINER) == null) {
            childFragmentManager.beginTransaction()
                .replace(CONTAINER, AlbumsFragment())
                .commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
            sheet.layoutParams.height = (resources.displayMetrics.heightPixels * 0.9).toInt()
            BottomSheetBehavior.from(sheet).apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                // Without this, dragging down would stop at the collapsed peek height instead of
                // hiding the sheet.
                skipCollapsed = true
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        moves.cancelMove()
        // Only these picker hosts are finished; in other hosts, cancelling just closes the sheet.
        if (
            requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false) ||
            requireActivity() is DuplicateFolderPickerActivity
        ) {
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }
        super.onCancel(dialog)
    }

    companion object {
        const val TAG = "albums_destination_sheet"
        /**
         * A fixed id, so findFragmentById finds the restored child after recreation.
         */
        private const val CONTAINER = 0xAABB11

        fun open(manager: FragmentManager) {
            // The tag check stops a second sheet from being stacked on repeated calls.
            if (manager.findFragmentByTag(TAG) == null) AlbumsDestinationSheet().show(manager, TAG)
        }
    }
}
