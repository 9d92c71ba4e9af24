/*
 * Runs the unlock screen for one profile and reports success to the host. It reads "profile" and
 * "setupDevice" from its arguments and launches AppUnlockActivity once, on the first resume. When
 * the result comes back, it checks it, removes itself, and posts the success callback only if the
 * profile still exists and ProfileSecurity authorizes it.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

/** Launches the unlock screen and runs the success callback once the profile is authorized. */
internal class ProfileAuthResultFragment : Fragment() {
    private var launched = false
    var success: (() -> Unit)? = null
    /**
     * Registering the launcher as a property initializer meets the rule that launchers must be
     * registered before the fragment starts.
     */
    private val result = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val id = requireArguments().getString("profile")!!
        val context = activity
        val valid = context != null && result.resultCode == Activity.RESULT_OK &&
            GalleryProfiles.list(context).any { it.id == id } &&
            ProfileSecurity.authorized(context, id)
        // The fragment removes itself whatever the outcome, and commitAllowingStateLoss lets the
        // removal go through after the host has saved its state.
        parentFragmentManager.beginTransaction().remove(this)
            .commitAllowingStateLoss()
        if (!valid || context == null || context.isFinishing) return@registerForActivityResult
        val callback = success
        // The callback is captured first and runs on a later main-thread pass, so the activity is
        // checked again in case it finished in between.
        context.window.decorView.post {
            if (context.isFinishing || context.isDestroyed) return@post
            callback?.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring the flag stops a recreated fragment from launching a second unlock screen.
        launched = savedInstanceState?.getBoolean("launched") ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("launched", launched)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (!launched) {
            launched = true
            result.launch(
                Intent(requireContext(), AppUnlockActivity::class.java)
                    .putExtra("profile", requireArguments().getString("profile"))
                    .putExtra(
                        "setupDevice",
                        requireArguments().getBoolean("setupDevice"),
                    ),
            )
        }
    }
}
