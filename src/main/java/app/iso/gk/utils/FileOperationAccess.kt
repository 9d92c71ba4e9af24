/*
 * Decides whether storage-changing work can go ahead or first needs All files access or runtime
 * storage permissions. When something is missing, it packages a request for
 * FileOperationAccessActivity as an IntentSender. request collects the items' folder paths plus
 * any extra paths and asks needsAllFiles about them. It then checks storagePermissions with
 * isGranted and returns null when nothing is missing.
 */
package app.iso.gk.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract

import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.FileOperationAccessActivity

import java.util.concurrent.atomic.AtomicInteger

object FileOperationAccess {
    /**
     * Shared counter that gives each built PendingIntent its own request code, so a new request
     * does not reuse the code of an earlier pending one.
     */
    private val requestIds = AtomicInteger()

    /**
     * On Android 11+ without All files access: true when any path lies under
     * /storage/ or /mnt/media_rw/ outside primary external storage and is not
     * covered by a persisted read/write grant of the external storage provider.
     */
    fun needsAllFiles(context: Context, paths: List<String>): Boolean {
        // Below Android 11 the legacy permission path applies instead, so the answer is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || hasAllFilesAccess()) return false
        return paths.any { path ->
            (path.startsWith("/storage/") || path.startsWith("/mnt/media_rw/")) &&
                path != Environment.getExternalStorageDirectory().absolutePath &&
                !path.startsWith("${Environment.getExternalStorageDirectory().absolutePath}/") &&
                context.contentResolver.persistedUriPermissions.none { permission ->
                    permission.isReadPermission && permission.isWritePermission &&
                        permission.uri.authority == "com.android.externalstorage.documents" &&
                        runCatching {
                            // The path counts as covered when its document id falls inside the
                            // grant's tree; a null id or any thrown exception counts as not
                            // covered.
                            MovePaths.documentId(Environment.getExternalStorageDirectory().absolutePath, path)
                                ?.let { MovePaths.relativeToTree(DocumentsContract.getTreeDocumentId(permission.uri), it) != null }
                                ?: false
                        }.getOrDefault(false)
                }
        }
    }

    /**
     * Builds an IntentSender for [FileOperationAccessActivity] that requests All
     * files access and any missing storage permissions, optionally followed by
     * [followUp]. Returns null when nothing is missing.
     */
    fun request(
        context: Context,
        items: List<MediaItemObj>,
        extraPaths: List<String> = emptyList(),
        followUp: IntentSender? = null,
        requireAllFiles: Boolean = false,
        operation: String = "moving or copying",
    ): IntentSender? {
        // requireAllFiles demands access even when every path is on primary storage; items with a
        // null folderPath are skipped.
        val needsAllFiles = (requireAllFiles && !hasAllFilesAccess()) ||
            needsAllFiles(context, items.mapNotNull { it.folderPath } + extraPaths)
        // On Android 11+ WRITE_EXTERNAL_STORAGE is never requested.
        val missing = storagePermissions.filter {
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || it != android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !isGranted(it, context)
        }
        // Null tells the caller to proceed directly; followUp is not started here.
        if (!needsAllFiles && missing.isEmpty()) return null

        val intent = Intent(context, FileOperationAccessActivity::class.java)
            .putExtra("allFiles", needsAllFiles)
            .putExtra("permissions", missing.toTypedArray())
            .putExtra("followUp", followUp)
            .putExtra("explainAllFiles", requireAllFiles)
            .putExtra("accessOperation", operation)

        // FLAG_IMMUTABLE fixes the extras for whoever fires the sender.
        return PendingIntent.getActivity(
            context,
            requestIds.incrementAndGet(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ).intentSender
    }
}
