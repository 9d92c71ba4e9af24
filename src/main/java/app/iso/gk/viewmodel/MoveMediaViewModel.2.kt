package app.iso.gk.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.TransferExecution
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.currentMediaLocation
import app.iso.gk.utils.hasAllFilesAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoveMediaViewModel(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {
    private val moveEventMLD = MutableLiveData<SingleEvent<MoveMediaEvent>>()

    private var movingItemIds: Set<Long> = emptySet()
    private var preparedScope: ScanTransferScope? = null
    internal var transferProgressId = 0L
    var copyOnly = false
        internal set
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null

    // Pending move request to be executed after permission is granted
    internal var pendingMoveItems: List<MediaItemObj> = emptyList()
    internal var pendingTargetFolderPath: String = ""
    internal var pendingAlbumName: String = ""
    internal var progressTotal: Int = 0
    internal var progressMoved: Int = 0
    internal var skippedFiles: Int = 0
    private var pendingBytes = 0L

    private companion object

    internal fun findTreeForPath(path: String): Uri? {
        val persisted = getApplication<Application>().contentResolver.persistedUriPermissions
        for (perm in persisted) {
            if (!perm.isReadPermission || !perm.isWritePermission) continue
            if (perm.uri.authority != "com.android.externalstorage.documents") continue
            val rel = getRelativePathForTree(perm.uri, path)
            if (rel != null) {
                return perm.uri
            }
        }
        return null
    }

    fun beginMove() {
        if (pendingMoveItems.isEmpty()) {
            LibraryDebugLog.mark(getApplication<Application>(), "move.begin.skip", "reason=empty_pending_move")
            return
        }
        if (!hasAllFilesAccess()) {
            requestMediaWriteAccess()
            return
        }

        LibraryDebugLog.mark(
            getApplication<Application>(),
            "move.begin",
            "total=$progressTotal album=$pendingAlbumName target=$pendingTargetFolderPath"
        )
        transferProgressId = TransferProgress.register(
            copyOnly,
            pendingMoveItems,
            pendingTargetFolderPath,
            totalBytes = pendingBytes
        )
        if (copyOnly || Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            val transferViewModel = MoveMediaViewModel(getApplication(), favorites).apply {
                copyOnly = this@MoveMediaViewModel.copyOnly
                pendingMoveItems = this@MoveMediaViewModel.pendingMoveItems
                pendingAlbumName = this@MoveMediaViewModel.pendingAlbumName
                pendingTargetFolderPath = this@MoveMediaViewModel.pendingTargetFolderPath
                progressTotal = this@MoveMediaViewModel.progressTotal
                transferProgressId = this@MoveMediaViewModel.transferProgressId
            }
            val appContext = getApplication<Application>()
            val queuedId = try {
                MoveQueue.enqueue(
                    appContext,
                    movingItemIds,
                    transferProgressId,
                    checkNotNull(preparedScope)
                ) {
                    val albumName = transferViewModel.pendingAlbumName
                    MoveNotificationHelper.showProgress(
                        appContext,
                        0,
                        transferViewModel.progressTotal,
                        albumName,
                        transferViewModel.copyOnly
                    )
                    val failure = runCatching {
                        withContext(TransferExecution.dispatcher) {
                            transferViewModel.moveWork(albumName)
                        }
                    }.exceptionOrNull()
                    transferViewModel.finishTransfer()
                    val movedCount = transferViewModel.completedMoveIds.size
                    if (TransferProgress.shouldStop(transferViewModel.transferProgressId)) {
                        MoveNotificationHelper.showCanceled(appContext, transferViewModel.copyOnly)
                    } else {
                        MoveNotificationHelper.showComplete(appContext, movedCount, albumName, transferViewModel.copyOnly)
                    }
                    val remainingCount = transferViewModel.progressTotal - movedCount - transferViewModel.skippedFiles
                    if (!TransferProgress.shouldStop(transferViewModel.transferProgressId) && remainingCount > 0) {
                        MoveNotificationHelper.showFailure(appContext, remainingCount, albumName, transferViewModel.copyOnly)
                    }
                    failure?.let { throw it }
                    withContext(Dispatchers.Main) { transferViewModel.finishMoveOnMain() }
                    transferViewModel.completedMoveIds.toSet()
                }
            } catch (exception: Exception) {
                transferViewModel.finishTransfer()
                moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                return
            }
            clearPendingMove()
            moveEventMLD.value = SingleEvent(MoveMediaEvent.Queued(
                id = queuedId,
                position = MoveQueue.getPendingCount()
            ))
            return
        }
        continueMove()
    }

    fun continueMove() {
        val items = pendingMoveItems
        val targetPath = pendingTargetFolderPath
        val albumName = pendingAlbumName
        if (items.isEmpty() || targetPath.isBlank()) {
            LibraryDebugLog.mark(
                getApplication<Application>(),
                "move.continue.skip",
                "items=${items.size} targetBlank=${targetPath.isBlank()}"
            )
            return
        }

        viewModelScope.launch {
            LibraryDebugLog.mark(
                getApplication<Application>(),
                "move.continue.start",
                "items=${items.size} progress=$progressMoved"
            )
            val result = withContext(TransferExecution.dispatcher) {
                moveMediaItems(items, targetPath, albumName)
            }
            if (result != -1) {
                finishTransfer()
            }
            LibraryDebugLog.mark(
                getApplication<Application>(),
                "move.continue.result",
                "moved=$result album=$albumName"
            )
            CrossAlbumSelection.completed(completedMoveIds.toSet())

            when {
                result > 0 -> {
                    MoveNotificationHelper.showComplete(getApplication<Application>(), result, albumName)
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Complete(result, albumName))
                    clearPendingMove()
                }
                result == -2 -> {
                    LibraryDebugLog.mark(getApplication<Application>(), "move.error", "album=$albumName")
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    MoveNotificationHelper.showCanceled(getApplication<Application>(), copyOnly)
                    clearPendingMove()
                }
                result == 0 -> {
                    LibraryDebugLog.mark(getApplication<Application>(), "move.error", "album=$albumName")
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    MoveNotificationHelper.showCanceled(getApplication<Application>(), copyOnly)
                    clearPendingMove()
                }
                else -> Unit
            }
        }
    }

    fun permissionDenied() {
        LibraryDebugLog.mark(getApplication<Application>(), "move.permission.denied")
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication<Application>(), copyOnly)
        clearPendingMove()
    }

    private fun organizerSourceStillCurrent(item: MediaItemObj): Boolean {
        val allowed = organizerSourceAllowed ?: return true
        val current = runCatching { currentMediaLocation(getApplication<Application>(), item) }.getOrNull() ?: return false
        return current.folderPath?.trimEnd(*charArrayOf()) == item.folderPath?.trimEnd(*charArrayOf()) &&
            current.nameRaw == item.nameRaw &&
            allowed(current)
    }
}
