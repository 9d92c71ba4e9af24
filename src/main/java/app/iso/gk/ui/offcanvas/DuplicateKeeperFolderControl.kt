/*
 * Builds an outlined button that shows the folder stored through DuplicateKeeper as preferred for
 * identical copies, and lets the user change or clear it. A tap opens MainActivity in
 * folder-picker mode, and the result callback saves the returned path. A long press clears the
 * saved folder. Every change ends in render, which reads the value back from DuplicateKeeper, so
 * the label follows what is stored. Build the control while the fragment is being created, because
 * the picker is registered at construction.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateKeeper

import com.google.android.material.button.MaterialButton

/** Duplicate Finder settings control for the folder whose identical copies are preferred. */
class DuplicateKeeperFolderControl(private val fragment: Fragment) {
    private var button: MaterialButton? = null
    private val picker = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.takeIf { it.resultCode == Activity.RESULT_OK }?.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
        if (path != null) DuplicateKeeper.prefer(fragment.requireContext(), path)
        // Runs even when nothing was chosen, so the label is refreshed after every return from the
        // picker.
        render()
    }

    fun create(): MaterialButton {
        button = MaterialButton(fragment.requireContext(), null, R.attr.materialButtonOutlinedStyle).also {
            it.isAllCaps = false
            it.setOnClickListener { picker.launch(Intent(it.context, MainActivity::class.java).putExtra("app.iso.gk.SOURCE_PICKER", true)) }
            it.setOnLongClickListener { DuplicateKeeper.prefer(it.context, null); render(); true }
        }
        render()
        // The non-null assertion holds because the button was assigned just above.
        return button!!
    }

    private fun render() = button?.run {
        val path = DuplicateKeeper.preferred(context)
        text = "Prefer identical copies in: ${path ?: "No preferred folder"}"
        contentDescription = "${text}. Choose a folder. Long press to reset. Applies to new scan recommendations; favorites and pins take priority."
        maxLines = 3
    }
}
