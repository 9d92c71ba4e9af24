/*
 * Builds a full-height bottom sheet for restoring Pro access: a status line, sign-in and
 * purchase-restore buttons, and a field for entering, creating and copying a Pro code. Each
 * account or billing action goes through work, which runs one action at a time in the view's
 * lifecycle scope and writes either the returned message or the error message into the status
 * line. The status view is held only between onCreateView and onDestroyView.
 */
package app.iso.gk.billing

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ProRestoreSheet : BottomSheetDialogFragment() {
    /**
     * Cleared in onDestroyView; all writes use safe calls, so a write after teardown does nothing.
     */
    private var status: TextView? = null
    /**
     * Set while an action from work is running; taps on work buttons and on Copy code are ignored
     * until it resets.
     */
    private var busy = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ui = GroupedMenuUi(requireContext())
        ui.header("Restore Pro") { dismiss() }
        status = TextView(requireContext())
        // Starts from linkedStatus, so the sheet opens showing the current sign-in and seat state.
        status!!.text = linkedStatus()
        status!!.textSize = 14f
        // A polite live region lets screen readers announce each new status message.
        status!!.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        status!!.setPadding(0, ui.dp(12), 0, ui.dp(12))
        ui.column.addView(status!!)

        ui.navigationButton("Sign in with Google") {
            // Sign-in and restore run as one action; if sign-in throws, the restore step is
            // skipped and the error message is shown.
            work {
                ProAccounts.signIn(requireActivity())
                restoreSignedInPurchaseStatus()
            }
        }
        // Checked once, when the view is created.
        if (ProBilling.available) {
            ui.navigationButton("Restore Google Play purchase") { work { restoreSignedInPurchaseStatus() } }
        }
        ui.section("Enter your code")
        ui.column.addView(TextView(requireContext()).apply {
            text = "Use the code from your paid device. One seat links one Apple account and one Google account. Additional accounts need additional seats."
            textSize = 14f
            setPadding(0, 0, 0, ui.dp(12))
        })
        val input = TextInputLayout(requireContext()).apply {
            hint = "Pro code"
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        }
        val edited = TextInputEditText(input.context).apply {
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            maxLines = 3
            minLines = 2
            // With saving off, the code is not restored after recreation; input is capped at 100
            // characters and excluded from autofill.
            isSaveEnabled = false
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        input.addView(edited, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        ui.column.addView(input)
        ui.navigationButton("Activate Pro") {
            work {
                // An empty field is passed as an empty string; the field is cleared only after
                // redeem returns, because an exception skips the rest of the block.
                ProAccounts.redeem(edited.text?.toString().orEmpty())
                edited.text?.clear()
                "Pro is active for ${ProAccounts.email}."
            }
        }
        ui.navigationButton("Create code") {
            work {
                val code = ProAccounts.createCode()
                edited.setText(code)
                // Places the cursor after the last character of the new code.
                edited.setSelection(code.length)
                "Code created. Valid for 10 minutes. Copy it to your other device."
            }
        }
        ui.navigationButton("Copy code") {
            if (!busy) edited.text?.takeIf { it.isNotBlank() }?.let {
                val clip = ClipData.newPlainText("obvoTo Pro code", it.toString())
                // On API 33 and later, the clip is marked sensitive so clipboard previews can hide
                // it; older versions copy it without that flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    clip.description.extras = PersistableBundle().apply {
                        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                    }
                }
                (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(clip)
                // Copying runs outside work, so busy is never set for it.
                status?.text = "Code copied."
            }
        }
        ui.navigationButton("Sign out") { work { ProAccounts.signOut(); "Signed out. Your seat stays linked to its account." } }
        return ui.scroll
    }

    private fun work(action: suspend () -> String) {
        if (busy) return
        busy = true
        status?.text = "Verifying…"
        // The coroutine belongs to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                status?.text = action()
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine ends normally; every other exception
                // shows its message or a generic retry text.
                if (error is CancellationException) throw error
                status?.text = error.message ?: "Could not finish. Please try again."
            } finally {
                // Resets even on failure or cancellation, so the buttons never stay locked.
                busy = false
            }
        }
    }

    /**
     * An active linked seat or a null purchase result falls back to linkedStatus; for example,
     * with linkedActive true, the purchase message is ignored.
     */
    suspend fun restoreSignedInPurchaseStatus(): String {
        val purchaseResult = ProBilling.restoreSignedInPurchase()
        return if (ProAccess.linkedActive || purchaseResult == null) {
            linkedStatus()
        } else {
            purchaseResult
        }
    }

    /**
     * A blank email counts as signed out; after that, linkedActive decides between the active-seat
     * text with device capacity and the no-seat text.
     */
    private fun linkedStatus(): String = when {
        ProAccounts.email.isBlank() -> "Sign in with the Google account linked to your Pro subscription."
        ProAccess.linkedActive -> "Pro is active for ${ProAccounts.email}. ${ProAccess.deviceCapacityMessage()}."
        else -> "Signed in as ${ProAccounts.email}. No active Pro seat is linked to this account."
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.let { sheet ->
            sheet.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                ?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            // The sheet is forced to full height and opened expanded; with skipCollapsed, dragging
            // it down dismisses it instead of stopping at a collapsed state.
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheet.behavior.skipCollapsed = true
        }
        // Window insets are requested again after the height change so padding is recalculated.
        view?.let(ViewCompat::requestApplyInsets)
    }

    override fun onDestroyView() {
        status = null
        super.onDestroyView()
    }
}
