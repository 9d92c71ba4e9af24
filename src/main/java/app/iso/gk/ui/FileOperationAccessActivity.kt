/*
 * Runs a chain of access checks before a file operation and reports the outcome as RESULT_OK or
 * RESULT_CANCELED. onCreate first requests any runtime permissions named in the "permissions"
 * extra. requestFiles then handles all-files access when the "allFiles" extra is set, optionally
 * explaining it before opening settings. continueOperation launches the optional "followUp" intent
 * sender, and its result decides the outcome.
 */
package app.iso.gk.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import app.iso.gk.utils.allFilesAccessIntent
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.isGranted

class FileOperationAccessActivity : ThemedActivity() {
    /**
     * True only while the explanation dialog is showing; it is saved so the dialog can be shown
     * again after recreation.
     */
    private var accessAlertVisible = false
    private val reads = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Grants are rechecked instead of read from the callback map, so every listed permission
        // must be held to go on.
        if (requiredPermissions().all { isGranted(it, this) }) requestFiles() else finishWith(false)
    }
    private val files = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored, and access is rechecked directly on return from settings.
        if (hasAllFilesAccess()) continueOperation() else finishWith(false)
    }
    private val consent = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        finishWith(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, registered launchers still receive pending results, so only a dialog
        // that was visible is restored here.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("accessAlertVisible")) requestFiles()
            return
        }
        // An absent or empty permissions extra leaves nothing missing, so the flow goes straight
        // to requestFiles.
        val missing = requiredPermissions().filterNot { isGranted(it, this) }.toTypedArray()
        if (missing.isNotEmpty()) reads.launch(missing) else requestFiles()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("accessAlertVisible", accessAlertVisible)
        super.onSaveInstanceState(outState)
    }

    private fun requiredPermissions(): Array<String> =
        intent.getStringArrayExtra("permissions") ?: emptyArray()

    private fun requestFiles() {
        // Without the allFiles extra, or with access already held, the flow skips settings and
        // goes to continueOperation.
        if (intent.getBooleanExtra("allFiles", false) && !hasAllFilesAccess()) {
            if (intent.getBooleanExtra("explainAllFiles", false)) {
                accessAlertVisible = true
                val operation = intent.getStringExtra("accessOperation") ?: "moving or copying"
                showFileAccessExplanation(
                    this,
                    "Allow obvoTo to manage files before $operation. No files will be changed unless access is granted. Secure Folder has its own permission setting.",
                    {
                        accessAlertVisible = false
                        finishWith(false)
                    },
                    {
                        accessAlertVisible = false
                        openFileSettings()
                    },
                )
                return
            }
            openFileSettings()
            return
        }
        continueOperation()
    }

    private fun openFileSettings() {
        try {
            files.launch(allFilesAccessIntent(this))
        } catch (_: ActivityNotFoundException) {
            // The app-specific settings screen had no handler, so this falls back to the general
            // all-files list on API 30 and up, or to plain Settings below that.
            Toast.makeText(this, "Select obvoTo and allow access to manage files.", Toast.LENGTH_LONG).show()
            try {
                files.launch(
                    Intent(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                        else Settings.ACTION_SETTINGS,
                    ),
                )
            } catch (_: ActivityNotFoundException) {
                finishWith(false)
            }
        }
    }

    private fun continueOperation() {
        @Suppress("DEPRECATION")
        val followUp = intent.getParcelableExtra<IntentSender>("followUp")
        // Consent is asked only when all-files access is still absent; with access or no
        // follow-up, the operation finishes as granted.
        if (followUp != null && !hasAllFilesAccess()) {
            try {
                consent.launch(IntentSenderRequest.Builder(followUp).build())
            } catch (_: Exception) {
                finishWith(false)
            }
        } else {
            finishWith(true)
        }
    }

    private fun finishWith(granted: Boolean) {
        setResult(if (granted) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
