/*
 * Runs a pending recycle through up to three user prompts before the delete: notification
 * permission, file access from FileOperationAccess, and a MediaStore write request. Each check
 * returns false when it has launched a prompt. The prompt's callback then either calls
 * resumeConfirmedDelete so the caller runs the checks again, or, on refusal, clears the pending
 * items and shows a cancel notice. A granted write request is remembered so the retry does not ask
 * twice.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.iso.gk.model.MediaItemObj

/** Recycling may need several user steps. */
class GridRecyclePermissions(
    private val fragment: Fragment,
    private val pendingItems: () -> List<MediaItemObj>,
    private val clearPending: () -> Unit,
    private val resumeConfirmedDelete: () -> Unit
) {

    /**
     * Set only by an approved write request, and it stays true until completed is called, so each
     * finished delete needs that call to make the next recycle ask again.
     */
    private var recycleWriteAuthorized = false

    /**
     * The launchers are registered in the constructor because registerForActivityResult must run
     * before the fragment is started, so this object has to be built during fragment creation.
     */
    private val recycleWritePermission = fragment.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            recycleWriteAuthorized = true
            resumeConfirmedDelete()
        } else {
            canceled()
        }
    }

    private val fileAccessPermission = fragment.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            resumeConfirmedDelete()
        } else {
            canceled()
        }
    }

    /**
     * The result is ignored, so the delete resumes whether notification permission was granted or
     * denied.
     */
    private val notificationPermission = fragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { resumeConfirmedDelete() }

    private fun canceled() {
        clearPending()
        DeleteNotificationHelper.showCanceled(fragment.requireContext())
    }

    fun requestNotificationPermissionIfNeeded(): Boolean {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        if (ContextCompat.checkSelfPermission(
                fragment.requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return true
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return false
    }

    fun ensureStorageAccess(): Boolean {
        val context = fragment.requireContext()
        val items = pendingItems()
        // A non-null sender means the user must approve file access first, so it is launched and
        // the check stops here.
        FileOperationAccess.request(context, items, operation = "deleting media")?.let {
            fileAccessPermission.launch(IntentSenderRequest.Builder(it).build()); return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !hasAllFilesAccess() &&
            !recycleWriteAuthorized
        ) {
            // Only MediaStore content URIs can go into createWriteRequest. Items with a null uri
            // or another authority are skipped, and if none remain the method falls through to
            // true.
            val uris = items.mapNotNull { it.uri }.filter { it.authority == MediaStore.AUTHORITY }
            if (uris.isNotEmpty()) {
                try {
                    val intent = MediaStore.createWriteRequest(context.contentResolver, uris)
                    recycleWritePermission.launch(
                        IntentSenderRequest.Builder(intent.intentSender).build()
                    )
                } catch (e: Exception) {
                    context.showMessage("Could not request recycling access. Original files were kept.")
                    canceled()
                }
                return false
            }
        }
        return true
    }

    fun completed() {
        recycleWriteAuthorized = false
    }
}
