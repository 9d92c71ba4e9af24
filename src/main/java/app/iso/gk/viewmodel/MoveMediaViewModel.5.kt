package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.IntentSender
import android.os.Build
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.AutoOrganizeHistory
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MirrorMoveConsent
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.currentMediaLocation
import java.io.File
import java.util.concurrent.CancellationException

class MoveMediaViewModel(private val app: Application) : AndroidViewModel(app) {

    private companion object

    internal var batchMoved: MutableList<Pair<MediaItemObj, MediaItemObj>>? = null
    internal var copyOnly = false
    internal var nextMoveIndex = 0
    private var organizerAllowed: (() -> Boolean)? = null
    internal var organizerCurrentFile: ((String, String) -> Unit)? = null
    private var organizerMayPrompt = false
    internal var organizerProgress: ((Int, Int, String) -> Unit)? = null
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
    private var organizerSourceChanged = false
    private var overwriteBackup: File? = null
    internal var progressMoved = 0
    internal var progressTotal = 0
    internal var skippedFiles = 0
    internal var transferProgressId = 0L
    private var undoTransfer = false

    private val permissionForMoveMLD = MutableLiveData<SingleEvent<IntentSender>>()
    // Items waiting for permission
    internal var pendingMoveItems: List<MediaItemObj>? = null
    private val undoEntries = LinkedHashMap<Long, TransferCompletion.Entry>()
    private val completedMoveIds = mutableSetOf<Long>()
    private val conflictSkipped = mutableListOf<MediaItemObj>()
    private var recordOrganizerHistory = false
    // Per-source-folder destinations; folders without an entry use the run's target folder.
    private var destinationFolders: Map<String, String> = emptyMap()
    private val mirrorMoveConsent = MirrorMoveConsent()

    private suspend fun moveItemsAfterScan(items: List<MediaItemObj>, targetFolderPath: String, albumName: String): Int {
        var moved = progressMoved
        var index = nextMoveIndex
        TransferProgress.start(transferProgressId)
        while (index < items.size) {
            organizerAllowed?.let { allowed -> if (!allowed()) TransferProgress.cancel(transferProgressId) }
            if (TransferProgress.shouldStop(transferProgressId)) break
            organizerSourceChanged = false
            val originalItem = items[index]
            val verifySource = organizerSourceAllowed
            val item = if (verifySource == null) originalItem else runCatching { currentMediaLocation(app, originalItem) }.getOrNull()
            // Skip sources that were moved, renamed or deleted since they were matched.
            if (verifySource != null && (item == null || item.folderPath?.trimEnd(*charArrayOf()) != originalItem.folderPath?.trimEnd(*charArrayOf()) || item.nameRaw != originalItem.nameRaw || !verifySource(item))) {
                skippedFiles++
                nextMoveIndex = index + 1
                TransferProgress.skipped(transferProgressId, originalItem)
                organizerProgress?.invoke(progressMoved, skippedFiles, "Skipped a file that moved or was deleted after matching")
                index++
                continue
            }
            if (item == null) {
                index++
                continue
            }
            val sourceFolder = item.folderPath ?: ""
            val itemTargetFolder = destinationFolders[sourceFolder] ?: targetFolderPath
            if (!mirrorMoveConsent.allow(app, transferProgressId, item.nameRaw ?: "", sourceFolder, itemTargetFolder, copyOnly, organizerProgress == null || organizerMayPrompt)) {
                organizerProgress?.invoke(progressMoved, skippedFiles, "Mirror destination needs approval · source files retained")
                TransferProgress.cancel(transferProgressId)
                break
            }
            TransferProgress.file(transferProgressId, item, itemTargetFolder)
            organizerCurrentFile?.invoke(File(sourceFolder, item.nameRaw ?: item.name).path, itemTargetFolder)

            try {
                organizerProgress?.invoke(moved, skippedFiles, "${if (copyOnly) "Copying" else "Moving"} ${item.nameRaw}")
                LibraryDebugLog.mark(app, "move.item.start", "index=$index${item.id} name=${item.nameRaw} from=${item.folderPath} target=$itemTargetFolder")
                val hasFullStorageAccess = Build.VERSION.SDK_INT < 29 || (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager())
                val resolution = resolveConflict(item, itemTargetFolder)
                if (resolution.first && resolution.second == null) {
                    conflictSkipped.add(item)
                    if (TransferProgress.shouldStop(transferProgressId)) break
                    skippedFiles++
                    if (organizerProgress != null && recordOrganizerHistory) {
                        AutoOrganizeHistory.file(app, "Skipped · source retained", item)
                    }
                    organizerProgress?.invoke(moved, skippedFiles, "Skipped ${item.nameRaw}")
                    TransferProgress.skipped(transferProgressId, item)
                    nextMoveIndex = index + 1
                    index++
                    continue
                }

                val success = when {
                    resolution.first -> resolution.second
                    !copyOnly -> moveMatchedFile(item, itemTargetFolder)
                    else -> (if (hasFullStorageAccess) copyLegacyFile(item, itemTargetFolder) else null)
                        ?: moveWithSdCardAccess(item, itemTargetFolder)
                        ?: autoMoveToPrimary(item, itemTargetFolder)
                }

                // Increment progress counter and update notification
                if (success != null) {
                    if (!undoTransfer) undoEntries[item.id] = TransferCompletion.Entry(item, success, overwriteBackup)
                    overwriteBackup = null
                    completedMoveIds.add(item.id)
                    organizerCurrentFile?.invoke(File(success.folderPath ?: "", success.nameRaw ?: success.name).path, itemTargetFolder)
                    if (batchMoved != null) {
                        batchMoved?.add(item to success)
                    } else {
                        recordMovedItem(item, success)
                    }
                    moved++
                    progressMoved = moved
                    LibraryDebugLog.mark(app, "move.item.done", "${item.id} moved=$moved/$progressTotal")
                    MoveNotificationHelper.showProgress(app, moved, progressTotal, albumName, copyOnly)
                } else {
                    LibraryDebugLog.mark(app, "move.item.not_moved", "${item.id}")
                }
                if (organizerProgress != null && recordOrganizerHistory && success == null) {
                    AutoOrganizeHistory.file(app, "Move failed · source retained", item)
                }
                organizerProgress?.invoke(moved, skippedFiles, if (success != null) "${if (copyOnly) "Copied" else "Moved"} ${item.nameRaw}" else "Could not ${if (copyOnly) "copy" else "move"} ${item.nameRaw}")
                TransferProgress.fileDone(transferProgressId, item, success != null)
                nextMoveIndex = index + 1
            } catch (e: SecurityException) {
                LibraryDebugLog.mark(app, "move.item.security", "${item.id} message=${e.message}")
                // Condition Check: Handles version-specific responses to security exceptions.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // Scoped Storage (Android 10): Use the user-approval flow for this item.
                    val recoverableException = e as? RecoverableSecurityException
                        ?: throw e // If it's not recoverable, something is wrong.

                    // Save state and wait for the user to approve.
                    pendingMoveItems = items
                    progressMoved = moved
                    permissionForMoveMLD.postValue(SingleEvent(recoverableException.userAction.actionIntent.intentSender))
                    return -1
                } else {
                    // Other Android versions: treat as permission denial (no recovery path)
                    return -2
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppDiagnostics.report("move.item", e)
                LibraryDebugLog.mark(app, "move.item.exception", "${item.id} message=${e.message}")
                return moved
            }
            index++
        }

        return moved
    }

}
