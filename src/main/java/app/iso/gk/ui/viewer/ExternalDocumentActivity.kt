package app.iso.gk.ui.viewer

import android.content.Intent
import android.widget.Toast
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.AppLock

/** Entry point for documents opened from other apps; forwards them to the matching viewer. */
class ExternalDocumentActivity : ThemedActivity() {

    /**
     * Set before routing so a later resume never starts the target a second time.
     */
    private var routed = false

    override fun onResume() {
        super.onResume()
        // Route only once, and only after the app lock allows access.
        if (!routed && AppLock.canAccess(this)) {
            routed = true
            val target = ExternalDocumentEntry.target(this, intent)
            if (target == null) {
                Toast.makeText(
                    this,
                    "This app must share access to the document before it can be opened.",
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                // When this activity was started for a result, the target's result goes straight
                // back to the original caller.
                if (callingActivity != null) {
                    target.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                }
                startActivity(target)
            }
            // Finishes in both cases; this activity shows nothing itself.
            finish()
        }
    }
}
