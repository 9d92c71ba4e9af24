/*
 * Runs done only for a profile that exists, either at once when it is already authorized and force
 * is false, or by attaching a tagged ProfileAuthResultFragment that holds done as its success
 * callback.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

object ProfileAuthentication {
    const val TAG = "profile-authentication"
    fun require(host: FragmentActivity, id: String, force: Boolean = false, setupDevice: Boolean = false, done: () -> Unit) {
        if (host.isFinishing || host.isDestroyed) return
        if (GalleryProfiles.list(host).none { it.id == id }) return
        if (!force && ProfileSecurity.authorized(host, id)) return done()
        // Returns without calling done when state is saved, since commitNow would throw then, or
        // when a prompt with this tag is already attached.
        if (host.supportFragmentManager.isStateSaved || host.supportFragmentManager.findFragmentByTag(TAG) != null) return
        ProfileAuthResultFragment().apply {
            arguments = Bundle().apply { putString("profile", id); putBoolean("setupDevice", setupDevice) }
            success = done
        }.also { host.supportFragmentManager.beginTransaction().add(it, TAG).commitNow() }
    }
}
