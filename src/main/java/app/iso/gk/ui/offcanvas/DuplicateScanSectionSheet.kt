/*
 * Hosts a DuplicateActivityFragment for one section inside a bottom sheet. create puts the section
 * name in the arguments, and the child fragment receives a copy of those arguments. The sheet
 * takes a fixed 85% of the screen height. It opens fully expanded and cannot be dragged. Opening
 * the "completed" section also marks the completed scan results as seen in DuplicateScanSession.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import app.iso.gk.R
import app.iso.gk.ui.mainnavigation.DuplicateActivityFragment
import app.iso.gk.utils.DuplicateScanSession

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Bottom-sheet host that shows a DuplicateActivityFragment for the requested section. */
class DuplicateScanSectionSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = R.id.duplicate_section_content; layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.85f).toInt()) }
    /**
     * The findFragmentById check stops a second child from being added when the view is rebuilt
     * and the fragment manager has already restored one. commitNow attaches the child before this
     * method returns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { if (arguments?.getString("section") == "completed") DuplicateScanSession.markCompletedSeen(); if (childFragmentManager.findFragmentById(R.id.duplicate_section_content) == null) childFragmentManager.beginTransaction().replace(R.id.duplicate_section_content, DuplicateActivityFragment().apply { arguments = Bundle(this@DuplicateScanSectionSheet.arguments) }).commitNow() }
    /**
     * With skipCollapsed set and dragging turned off, the sheet never sits half open, and a swipe
     * cannot pull it down.
     */
    override fun onStart() { super.onStart(); (dialog as? BottomSheetDialog)?.behavior?.apply { state = BottomSheetBehavior.STATE_EXPANDED; skipCollapsed = true; isDraggable = false } }
    companion object { fun create(section: String) = DuplicateScanSectionSheet().apply { arguments = Bundle().apply { putString("section", section) } } }
}
