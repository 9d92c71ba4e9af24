package app.iso.gk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import app.iso.gk.ui.showFileAccessExplanation

/**
 * Permission gate for storage-changing work: All files access on Android 11+,
 * the legacy write permission below.
 */
object FileAccessPrompt {
    /** True only when this operation's permission requirement is satisfied. */
    fun hasRequiredAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) hasAllFilesAccess()
        else ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Shows an in-context explanation if access is missing. False means the
     * caller's mutating action must not proceed.
     */
    fun requireAccess(context: Context, operation: String): Boolean {
        // With access already held, nothing is shown and the caller may proceed.
        if (hasRequiredAccess(context)) return true
        val message = when {
            // On Android 11+ only the All files access switch in settings satisfies the check, so
            // the message points there.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                "Allow obvoTo to manage files in Android settings before $operation. " +
                    "Return here and try again after enabling All files access. " +
                    "Secure Folder has its own permission setting."
            else ->
                "Allow storage access in Android app settings before $operation. " +
                    "Return here and try again after granting permission."
        }
        // The action opens the All files access settings on every API level, including below
        // Android 11.
        showFileAccessExplanation(
            context,
            message,
            onOpenSettings = { openAllFilesAccessSettings(context) },
        )
        // False is returned while the explanation is still showing; the user retries after
        // granting.
        return false
    }
}
