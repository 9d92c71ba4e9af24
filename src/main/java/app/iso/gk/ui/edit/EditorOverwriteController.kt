/*
 * Replaces the media item at a Uri with the contents of a prepared temporary file, asking the user
 * for write access first where the platform requires it. request stores the Uri and file as
 * pending state, then either launches a MediaStore write request or calls perform directly. The
 * permission result resumes with perform, or clears on refusal. perform runs the replacement in
 * the activity's lifecycle scope and, on Android Q, turns a RecoverableSecurityException into a
 * second prompt. The pending pair survives activity recreation through saved state only while a
 * prompt is outstanding, and clear deletes the temporary file.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.utils.DuplicateScanCompletion
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class EditorOverwriteController(
    private val activity: AppCompatActivity,
    private val progress: (Boolean) -> Unit,
    private val completed: () -> Unit
) {

    /**
     * Set together with pendingFile by request or by restore, and reset together by clear.
     */
    private var pendingUri: Uri? = null
    /**
     * Temporary file holding the new content; owned here and deleted by clear once the save ends
     * or is abandoned.
     */
    private var pendingFile: File? = null
    /**
     * True while a system permission prompt is open; it decides whether saved state keeps the
     * pending pair and whether perform's finally block clears it.
     */
    private var waitingPermission = false

    init {
        activity.savedStateRegistry.registerSavedStateProvider("editor_overwrite_permission") {
            bundleOf(
                "uri" to pendingUri?.toString(),
                "file" to pendingFile?.path
            ).also { bundle ->
                if (!waitingPermission) {
                    // With no prompt open nothing is worth restoring, so the keys are dropped and
                    // onCreate finds no file and returns early.
                    bundle.remove("uri")
                    bundle.remove("file")
                }
            }
        }
        activity.lifecycle.addObserver(
            object : DefaultLifecycleObserver {

                override fun onCreate(owner: LifecycleOwner) {
                    val saved = activity.savedStateRegistry.consumeRestoredStateForKey(
                        "editor_overwrite_permission"
                    ) ?: return
                    // A restored entry is used only if its temporary file still exists as a
                    // regular file.
                    val file = saved.getString("file")?.let(::File)?.takeIf(File::isFile) ?: return
                    pendingFile = file
                    pendingUri = saved.getString("uri")?.let(Uri::parse)
                    waitingPermission = true
                }
            }
        )
    }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so this
     * controller has to be constructed early, such as during onCreate.
     */
    private val permission = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        waitingPermission = false
        // A refused or dismissed prompt abandons the save and deletes the temporary file.
        if (result.resultCode != Activity.RESULT_OK) {
            clear()
            return@registerForActivityResult
        }
        perform()
    }

    fun request(uri: Uri, file: File) {
        // Only one save runs at a time; the new file would never be used, so it is deleted right
        // away.
        if (pendingFile != null) {
            file.delete()
            Toast.makeText(
                activity,
                "Finish the current save first",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        pendingUri = uri
        pendingFile = file
        try {
            // createWriteRequest exists only from Android R and only for MediaStore Uris; other
            // Uris, or older versions, try the write directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri.authority == MediaStore.AUTHORITY) {
                waitingPermission = true
                permission.launch(
                    IntentSenderRequest.Builder(
                        MediaStore.createWriteRequest(activity.contentResolver, listOf(uri)).intentSender
                    ).build()
                )
            } else {
                perform()
            }
        } catch (error: Exception) {
            // Building or launching the request failed; clear deletes the temporary file so
            // nothing is left pending.
            Toast.makeText(
                activity,
                "Cannot overwrite this original. Save a copy instead.",
                Toast.LENGTH_LONG
            ).show()
            clear()
        }
    }

    private fun perform() {
        val uri = pendingUri ?: return
        val file = pendingFile ?: return
        progress(true)
        // The coroutine is tied to the activity lifecycle, so destroying the activity cancels a
        // replacement in progress.
        activity.lifecycleScope.launch {
            try {
                VerifiedMediaOverwrite.replace(activity, uri, file)
                // completed runs before the scan notice, and only when replace returned without
                // throwing.
                completed()
                DuplicateScanCompletion.saved(activity, uri, "Original overwritten")
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // an error toast.
                if (error is CancellationException) {
                    throw error
                }
                // On Q, a write to media the app does not own throws this exception carrying a
                // user action; approving it calls perform again with the same pending file.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
                    error is RecoverableSecurityException
                ) {
                    waitingPermission = true
                    permission.launch(
                        IntentSenderRequest.Builder(error.userAction.actionIntent.intentSender).build()
                    )
                } else {
                    Toast.makeText(
                        activity,
                        error.message ?: "Could not overwrite the original",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                progress(false)
                // A prompt opened in the catch block keeps the file for the retry; every other
                // outcome clears it.
                if (!waitingPermission) {
                    clear()
                }
            }
        }
    }

    /**
     * Deletes the temporary file first, then forgets the pending pair, so a later request is
     * accepted.
     */
    private fun clear() {
        pendingFile?.delete()
        pendingFile = null
        pendingUri = null
        waitingPermission = false
    }

    /**
     * Abandons any pending save and deletes its temporary file.
     */
    fun close() {
        clear()
    }
}
