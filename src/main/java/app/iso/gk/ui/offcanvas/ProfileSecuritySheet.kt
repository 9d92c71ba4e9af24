/*
 * A bottom sheet that manages how one gallery profile is locked: it can switch Android
 * authentication on or off, set, change or remove a numeric profile code, and lock the profile at
 * once. The companion open first passes ProfileAuthentication for the profile, then shows the
 * sheet under TAG with the profile id in its arguments. The sheet keeps one FrameLayout root and
 * swaps its whole content between render, the settings list, and codeForm, the code entry form.
 * Storage writes run off the main thread, and a StorageFailure shows a dialog or a field error.
 * The sheet dismisses itself when it stops, unless the activity is changing configuration.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import app.iso.gk.R
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileCodeHash
import app.iso.gk.utils.ProfileSecurity

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Arrays

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileSecuritySheet : BottomSheetDialogFragment() {
    private lateinit var root: FrameLayout
    /**
     * Read from the arguments on every access, so it needs the "profile" string that open puts
     * there; a missing value throws.
     */
    private val profileId get() = requireArguments().getString("profile")!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FrameLayout(requireContext()).also {
            // root must be assigned before render, because render adds its content to root.
            root = it
            render()
        }

    /**
     * Rebuilds the whole settings list from the stored ProfileSecurity state at call time, so
     * every change is followed by another render to refresh the labels and which rows appear.
     */
    private fun render() {
        val context = requireContext()
        val ui = GroupedMenuUi(context)
        ui.header("Profile security") { dismiss() }
        ui.column.addView(TextView(context).apply {
            // Shows an empty name if no listed profile has this id.
            text = GalleryProfiles.list(context).firstOrNull { it.id == profileId }?.name.orEmpty()
            textSize = 22f
            setPadding(0, ui.dp(8), 0, ui.dp(16))
        })
        ui.row("Android authentication",
            if (ProfileSecurity.device(context, profileId)) "On · fingerprint, face, or device PIN/password" else "Off") {
                // Turning authentication off goes straight to storage. Turning it on must first
                // pass ProfileAuthentication. Its callback re-renders only while the fragment is
                // still added, since it may run after the sheet has closed.
                if (ProfileSecurity.device(context, profileId)) saveSecurity {
                    ProfileSecurity.setDevice(context, profileId, false)
                } else {
                    ProfileAuthentication.require(requireActivity(), profileId, true, true) {
                        if (isAdded) render()
                    }
                }
            }
        ui.row(if (ProfileSecurity.hasCode(context, profileId)) "Change profile code" else "Set profile code",
            "Choose a separate 6–12 digit code for this profile") {
                codeForm()
            }
        // This row only appears while a code exists, so there is always something to remove.
        if (ProfileSecurity.hasCode(context, profileId)) ui.row("Remove profile code", destructive = true) {
            saveSecurity { ProfileSecurity.removeCode(context, profileId) }
        }
        // Lock now appears only when some lock is enabled. If the locked profile is the active
        // one, AppUnlockActivity opens with profileGuard set, so the user must unlock before going
        // on.
        if (ProfileSecurity.enabled(context, profileId)) ui.row("Lock now", showChevron = false) {
            ProfileSecurity.lock(context, profileId)
            dismiss()
            if (GalleryProfiles.active(context).id == profileId)
                startActivity(
                    Intent(context, AppUnlockActivity::class.java)
                        .putExtra("profile", profileId)
                        .putExtra("profileGuard", true)
                )
        }
        ui.column.addView(TextView(context).apply {
            text = "If both are enabled, either method can unlock this profile. " +
                "Authentication is required again after obvoTo goes into the background.\n\n" +
                "This locks entry to the profile, not its media files. All media, other profiles, and other apps may still show the same files. " +
                "Profile codes and lock settings are device-local and are not included in backup."
            textSize = 13f
            setPadding(0, ui.dp(16), 0, ui.dp(8))
        })
        // Drops the previous screen, either the list or the code form, before adding the new one.
        root.removeAllViews()
        root.addView(ui.scroll)
    }

    /**
     * Runs the action on the IO dispatcher inside the view lifecycle scope, so the work is
     * cancelled if the view is destroyed. It re-renders only on success. Only StorageFailure is
     * caught; any other exception propagates.
     */
    private fun saveSecurity(action: () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
                render()
            } catch (_: ProfileSecurity.StorageFailure) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.security_save_failed)
                    .setMessage(R.string.security_save_failed_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    /**
     * Replaces the sheet content with two code fields. The header's back action calls render and
     * saves nothing.
     */
    private fun codeForm() {
        val context = requireContext()
        val ui = GroupedMenuUi(context)
        ui.header("Set profile code") { render() }
        val first = codeInput(context, "New profile code")
        val confirm = codeInput(context, "Confirm profile code")
        ui.column.addView(first)
        ui.column.addView(confirm)
        ui.column.addView(TextView(context).apply {
            text = "Use 6–12 digits (0–9). This code is separate from your Android device password. " +
                "If it is your only unlock method, keep it somewhere safe."
            textSize = 13f
        })
        val save = MaterialButton(context).apply {
            setText(R.string.security_save_code)
            isAllCaps = false
            setOnClickListener {
                // Copy the codes char by char so they never live in an immutable String
                val proposed = CharArray(first.text.length) { first.text[it] }
                val repeated = CharArray(confirm.text.length) { confirm.text[it] }
                // The fields are cleared right after copying, so the digits leave the EditText
                // buffers whether or not the codes are accepted.
                first.text?.clear()
                confirm.text?.clear()
                // Only proposed is checked with valid; repeated must match it exactly. For
                // example, 123456 and 123457 both pass length but fail Arrays.equals and take the
                // else branch.
                if (ProfileCodeHash.valid(proposed) && Arrays.equals(proposed, repeated)) {
                    // repeated is no longer needed after the comparison. proposed stays until
                    // hashing ends and is wiped in finally.
                    repeated.fill('\u0000')
                    // Disabling the button blocks a second save while this one is running.
                    isEnabled = false
                    text = "Saving…"
                    viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            // Hashing runs on the Default dispatcher because it is CPU work, not
                            // I/O.
                            val verifier = withContext(Dispatchers.Default) {
                                ProfileCodeHash.create(proposed)
                            }
                            // If the sheet was closed or stopped while hashing, nothing is
                            // written.
                            if (!isAdded || !lifecycle.currentState.isAtLeast(
                                    Lifecycle.State.STARTED
                                )
                            ) {
                                return@launch
                            }
                            withContext(Dispatchers.IO) {
                                ProfileSecurity.setCodeVerifier(
                                    context,
                                    profileId,
                                    verifier,
                                    false
                                )
                            }
                            // At this point the code has already been stored; if the sheet went
                            // away during the write, grant and render are skipped.
                            if (!isAdded || !lifecycle.currentState.isAtLeast(
                                    Lifecycle.State.STARTED
                                )
                            ) {
                                return@launch
                            }
                            // Reached only after a write that did not throw, so grant never
                            // follows a failed save.
                            ProfileSecurity.grant(context, profileId)
                            render()
                        } catch (_: ProfileSecurity.StorageFailure) {
                            // The button is enabled again for a retry. The fields were already
                            // cleared, so the code must be typed again.
                            confirm.error = getString(R.string.security_code_retry_error)
                            isEnabled = true
                            setText(R.string.security_save_code)
                        } finally {
                            // Wipes the code on every exit path, including the early returns and
                            // cancellation.
                            proposed.fill('\u0000')
                        }
                    }
                }
                else {
                    proposed.fill('\u0000')
                    repeated.fill('\u0000')
                    confirm.error = "Enter matching codes with 6–12 digits"
                }
            }
        }
        ui.column.addView(save)
        root.removeAllViews()
        root.addView(ui.scroll)
        // Keep the code entry out of screenshots and the recents preview
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Builds a masked numeric field. isSaveEnabled is false so the digits are not kept in saved
     * instance state. The length filter caps input at 12, and valid enforces the lower bound.
     * Autofill is excluded for the field and its descendants.
     */
    private fun codeInput(context: Context, hintText: String) = EditText(context).apply {
        hint = hintText
        contentDescription = hintText
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        isSaveEnabled = false
        filters = arrayOf(InputFilter.LengthFilter(12))
        setSingleLine()
        transformationMethod = PasswordTransformationMethod.getInstance()
        importantForAutofill =
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }

    override fun onStop() {
        // Closing on stop makes the user authenticate again when they return.
        // dismissAllowingStateLoss is used because state may already be saved at this point.
        if (activity?.isChangingConfigurations != true) dismissAllowingStateLoss()
        super.onStop()
    }

    companion object {
        const val TAG = "profile-security"

        /**
         * The sheet is shown only after authentication succeeds. It is skipped if the fragment
         * manager has already saved state, where show would fail, or if a sheet with TAG is
         * already present, which prevents duplicates.
         */
        fun open(host: FragmentActivity, id: String) = ProfileAuthentication.require(host, id) {
            if (!host.supportFragmentManager.isStateSaved &&
                host.supportFragmentManager.findFragmentByTag(TAG) == null
            ) {
                ProfileSecuritySheet().apply {
                    arguments = Bundle().apply { putString("profile", id) }
                }.show(host.supportFragmentManager, TAG)
            }
        }
    }
}
