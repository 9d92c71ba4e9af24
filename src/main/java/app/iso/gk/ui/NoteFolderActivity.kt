/*
 * Shows a single notes folder on top of MainActivity's navigation. It reads the folder from the
 * launching intent and navigates to the files screen once. It closes itself when the folder is
 * missing or the intent's profile differs from the active gallery profile.
 */
package app.iso.gk.ui

import androidx.navigation.findNavController
import app.iso.gk.R
import app.iso.gk.utils.GalleryProfiles

class NoteFolderActivity : MainActivity() {
    override fun onCreate(saved: android.os.Bundle?) {
        super.onCreate(saved)
        val folder = intent.getStringExtra("notes.folder")
        // Without a non-blank folder there is nothing to show, and because finish() returns Unit
        // this also ends onCreate.
        if (folder.isNullOrBlank()) return finish()
        // This runs only on first creation, since after recreation the nav host restores its own
        // back stack and navigating again would stack a second files screen.
        if (saved == null) {
            findNavController(R.id.main_nav_host_fragment).navigate(
                R.id.filesFragment,
                android.os.Bundle().apply {
                    putString("notes.folder", folder)
                    putString("files.focus", intent.getStringExtra("files.focus"))
                })
        }
    }

    override fun onStart() {
        super.onStart()
        // This is checked on every start, so a profile switch made while the activity was stopped
        // closes it, and hiding the content first keeps the folder from being drawn while it
        // finishes.
        if (intent.getStringExtra("profile") != GalleryProfiles.active(this).id) {
            findViewById<android.view.View>(
                android.R.id.content
            ).visibility = android.view.View.INVISIBLE
            finish()
        }
    }
}
