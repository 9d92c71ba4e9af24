package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.ui.CacheCleanerActivity
import app.iso.gk.ui.EmptyFoldersActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.ui.VoiceRecorderActivity
import app.iso.gk.ui.offcanvas.AutomationsPage

/**
 * Opens the tools that live outside the main navigation graph. Returns true when it opened one;
 * any other id is left to the caller's navigation.
 */
object ToolNavigation {
    fun open(context: Context, id: Int): Boolean {
        val target = when (id) {
            R.id.toolsNotes -> Intent(context, NotesActivity::class.java)
            R.id.toolsTodos -> Intent(context, NotesActivity::class.java).putExtra("todo", true)
            R.id.toolsRecorder -> Intent(context, VoiceRecorderActivity::class.java)
            R.id.toolsCacheCleaner -> Intent(context, CacheCleanerActivity::class.java)
            R.id.toolsEmptyFolders -> Intent(context, EmptyFoldersActivity::class.java)
            R.id.quickShareNav -> Intent(context, QuickSendActivity::class.java)
            R.id.toolsAutomation -> {
                val fragments = (context as? FragmentActivity)?.supportFragmentManager ?: return false
                // The tag stops repeated taps from stacking a second page.
                if (!fragments.isStateSaved && fragments.findFragmentByTag("automations") == null) {
                    AutomationsPage().show(fragments, "automations")
                }
                return true
            }
            else -> return false
        }
        if (context !is Activity) target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(target)
        return true
    }
}
