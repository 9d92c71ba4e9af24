/*
 * Switches the gallery profile for an activity. Guards run first, then GalleryProfiles.activate
 * runs on the IO dispatcher inside the activity's lifecycleScope, and the caller's done callback
 * runs afterwards on the main thread. A failure is reported to AppDiagnostics and shown as a long
 * toast if the host is still alive.
 */
package app.iso.gk.ui.offcanvas

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.GalleryProfiles
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shared profile-switch handling with failure feedback for every host surface. */
internal object ProfileActivation {
    /** Weak keying prevents leaks while blocking only concurrent activations for one live host. */
    private val pending =
        Collections.newSetFromMap(WeakHashMap<FragmentActivity, Boolean>())

    fun switch(host: FragmentActivity, id: String, done: () -> Unit) {
        // pending.add returns false while this activity already has a switch running, so repeat
        // calls are ignored until the finally block clears it.
        if (host.isFinishing || host.isDestroyed || !BackupReadOnly.allow(host) || !pending.add(host)) return
        host.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { GalleryProfiles.activate(host, id) }
                // The activity may have finished during the IO work, and in that case done is
                // skipped.
                if (host.isFinishing || host.isDestroyed) return@launch
                done()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a scope ending with its activity is not
                // reported as a failed switch.
                throw error
            } catch (error: Exception) {
                AppDiagnostics.report("profile.switch.failed", error)
                if (!host.isFinishing && !host.isDestroyed && BackupReadOnly.allow(host)) {
                    Toast.makeText(host, R.string.profile_switch_save_failed, Toast.LENGTH_LONG).show()
                }
            } finally {
                pending.remove(host)
            }
        }
    }
}
