/*
 * Deletes every unkept member of each duplicate group, but only after re-checking each file
 * against the scan. For each group, execute resolves each entry's current location and records
 * entries that vanished or moved into or out of the Recycle Bin. It then checks the kept copies,
 * and checks each candidate before moving it to the Recycle Bin or deleting it permanently if it
 * is already there. Outcomes are written into the caller's mutable collections and the failed
 * counter. model.stopping is polled between steps, so a stop request ends the run early without an
 * error.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentResolver
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateActivityHistory
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.RecycleOperationPendingException
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.currentMediaLocation
import app.iso.gk.utils.deleteFromRecycleBin
import app.iso.gk.utils.moveMediaToRecycleBin
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * One deletion pass whose results live only in the caller-owned removed, recycledKeys,
 * changedMedia, failed and reasons, which are mutated in place; chosen holds the fingerprint keys
 * to keep, and every other entry in a group is a removal candidate.
 */
internal class DuplicateDeletionRun(
    private val groups: List<List<DuplicateFinderViewModel.Entry>>,
    private val progressId: Long,
    private val model: DuplicateFinderViewModel,
    private val removed: MutableSet<String>,
    private val recycledKeys: MutableList<String>,
    private val changedMedia: MutableList<MediaItemObj>,
    private val current: DuplicateFinderViewModel.State,
    private val outcome: String,
    private val total: Int,
    private val failed: Ref.IntRef,
    private val chosen: Set<String>,
    private val reasons: LinkedHashMap<String, Int>
) {
    suspend fun execute() {
        for (group in groups) {
            if (model.stopping(progressId)) return
            // Per-group map from fingerprint key to a failure reason, built during resolution and
            // checked first by validationFailure.
            val invalid = mutableMapOf<String, String>()
            val resolvedEntries = group.map { entry ->
                val resolved = try {
                    // Any exception while resolving is treated the same as an unresolved location.
                    currentMediaLocation(model.getApplication<Application>(), entry.media)
                } catch (_: Exception) {
                    null
                }
                if (resolved == null) {
                    invalid[entry.fingerprint.key] = "File is missing or unreadable"
                } else if (RecycleBinUtil.isRecycleBinMedia(resolved) != RecycleBinUtil.isRecycleBinMedia(entry.media)) {
                    invalid[entry.fingerprint.key] = "File entered or left the Recycle Bin since this scan. Scan again."
                }
                // Unresolved entries keep their scanned media so later steps still have a uri and
                // name; the invalid entry guarantees they fail.
                entry.copy(media = resolved ?: entry.media)
            }
            if (model.stopping(progressId)) return
            TransferProgress.verifying(progressId)
            model.report(
                current,
                removed,
                failed,
                total,
                "Checking kept copies…"
            )
            // Kept entries are checked in group order and only the first reason is kept; one
            // failing keeper blocks every removal in this group, whatever its kind.
            val firstKeepFailure = resolvedEntries
                .filter { it.fingerprint.key in chosen }
                .firstNotNullOfOrNull { entry -> validationFailure(invalid, entry) }
            model.debug("delete.keeper_check", "failure=${firstKeepFailure ?: "none"}")
            // Entries whose key is in chosen are never touched.
            for (entry in resolvedEntries.filter { it.fingerprint.key !in chosen }) {
                if (model.stopping(progressId)) return
                // Label falls back from folder path to folder name to fixed text, skipping blank
                // values.
                val display = entry.media.folderPath?.takeIf { it.isNotBlank() }
                    ?: entry.media.folderName?.takeIf { it.isNotBlank() }
                    ?: "File location unavailable"
                // Media already in the Recycle Bin cannot be recycled again, so it is deleted
                // outright; target is only shown in progress.
                val permanent = RecycleBinUtil.isRecycleBinMedia(entry.media)
                val target = if (entry.media.isAudio) {
                    RecycleBinUtil.audioRecycleDirectory()
                } else {
                    RecycleBinUtil.getRecycleBinDirectory()
                }.path
                TransferProgress.file(progressId, entry.media, target)
                if (permanent) TransferProgress.target(progressId, "Permanent deletion")
                TransferProgress.verifying(progressId)
                model.report(current, 
                    removed,
                    failed,
                    total,
                    "Checking — $display\n${entry.media.nameRaw ?: entry.media.name}"
                )
                // A copy is only removed while a kept copy of the same kind still validates.
                val matchingKeep = resolvedEntries.any {
                    it.fingerprint.key in chosen && model.kind(it) == model.kind(entry)
                }
                // Checks run in order: a missing same-kind keeper wins, then a keeper failure, and
                // only if both pass is the candidate itself validated.
                val failure = when {
                    !matchingKeep -> "No kept copy of the same file type"
                    firstKeepFailure != null -> "Kept copy: $firstKeepFailure"
                    else -> validationFailure(invalid, entry)
                }
                // Checked again after validation, which may decode media, so a stop request lands
                // before the destructive step.
                if (model.stopping(progressId)) return
                if (failure != null) {
                    model.recordFailure(failed, reasons, entry, failure)
                } else {
                    try {
                        TransferProgress.start(progressId)
                        model.debug("delete.file.start", "id=${entry.media.id}")
                        val wasRecycleAsset = RecycleBinUtil.isRecycleBinMedia(entry.media)
                        // The stored origin is looked up by the URI string first, then by the
                        // absolute folder-and-name path; it stays null if neither key was saved.
                        val originalPath = model.getApplication<Application>()
                            .getSharedPreferences("recycle_origins", android.content.Context.MODE_PRIVATE)
                            .getString(entry.media.uri.toString(), null)
                            ?: model.getApplication<Application>().getSharedPreferences(
                                "recycle_origins",
                                android.content.Context.MODE_PRIVATE
                            ).getString(
                                File(entry.media.folderPath ?: "", entry.media.nameRaw ?: entry.media.name)
                                    .absolutePath,
                                null
                            )
                        // For media deleted from the bin, the history records the name and folder
                        // it had before recycling.
                        val activityMedia = if (wasRecycleAsset && originalPath != null) {
                            entry.media.copy(
                                name = File(originalPath).name,
                                folderPath = File(originalPath).parent
                            )
                        } else {
                            entry.media
                        }
                        val permanentRecycleAsset = RecycleBinUtil.isRecycleBinMedia(entry.media)
                        var recycledPath = ""
                        val deleted = if (permanentRecycleAsset) {
                            deleteFromRecycleBin(model.getApplication<Application>(), entry.media)
                        } else {
                            // recycledPath stays empty unless the callback reports where the file
                            // went.
                            moveMediaToRecycleBin(
                                model.getApplication<Application>(),
                                entry.media,
                                originSource = "duplicates"
                            ) { path -> recycledPath = path }
                        }
                        if (deleted) {
                            // Adding the key here is what counts the file as removed in progress
                            // and in fileDone.
                            removed.add(entry.fingerprint.key)
                            // The history pairs the deletion with the first kept entry in group
                            // order; runCatching keeps a history error from turning a completed
                            // deletion into a failure.
                            resolvedEntries.firstOrNull { it.fingerprint.key in chosen }?.let { kept ->
                                runCatching {
                                    DuplicateActivityHistory.recordPair(
                                        model.getApplication<Application>(),
                                        model.scanLabel,
                                        kept.media,
                                        activityMedia,
                                        wasRecycleAsset,
                                        recycledPath
                                    )
                                }
                            }
                            // Only fresh recycles that reported a path are added; permanent
                            // deletions leave nothing in the bin.
                            if (!wasRecycleAsset && recycledPath.isNotBlank()) {
                                recycledKeys.add(recycledPath)
                            }
                            changedMedia.add(entry.media)
                            model.debug("delete.file.complete", "id=${entry.media.id}")
                        } else {
                            model.recordFailure(failed, reasons, entry, "Storage rejected the deletion")
                        }
                    } catch (_: SecurityException) {
                        model.recordFailure(failed, reasons, entry, "Permission needed to delete this file")
                    } catch (error: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of being counted
                        // as a failed file.
                        throw error
                    } catch (error: RecycleOperationPendingException) {
                        // The file itself has changed, so it is listed in changedMedia, yet it is
                        // still counted as a failure with the exception's message.
                        changedMedia.add(entry.media)
                        model.recordFailure(
                            failed,
                            reasons,
                            entry,
                            error.message ?: "File operation completed; metadata recovery pending"
                        )
                    } catch (error: Exception) {
                        model.recordFailure(
                            failed,
                            reasons,
                            entry,
                            "Delete failed (${error.javaClass.simpleName})"
                        )
                    }
                }
                // Success for the progress row is read back from removed rather than tracked
                // separately.
                TransferProgress.fileDone(progressId, entry.media, removed.contains(entry.fingerprint.key))
                // Pending is whatever is neither removed nor failed, including earlier counts in
                // current; for example, total 10, current.deleted 2, removed 3,
                // current.deleteFailed 1, failed 1 shows "5 … · 3 pending".
                model.report(current, 
                    removed,
                    failed,
                    total,
                    "${current.deleted + removed.size} $outcome · ${total - current.deleted - removed.size - current.deleteFailed - failed.element} pending"
                )
            }
        }
    }

    /**
     * Returns null when the entry still matches its scan, otherwise a reason; checks run from
     * cheapest to costliest: the precomputed reason, uri, byte size, name in metadata modes, then
     * a full re-fingerprint.
     */
    private fun validationFailure(
        invalid: Map<String, String>,
        entry: DuplicateFinderViewModel.Entry
    ): String? {
        invalid[entry.fingerprint.key]?.let { return it }
        return try {
            val uri = entry.media.uri ?: return "File location unavailable"
            // Size comes from opening the content for reading; a null descriptor is reported as
            // missing.
            val size = model.getApplication<Application>().contentResolver
                .openAssetFileDescriptor(uri, "r")?.use { it.length }
                ?: return "File is missing or unreadable"
            if (size != entry.media.size) return "File size changed since scan"
            if (model.scanOptions.metadataOnly || model.scanOptions.combined) {
                // File URIs take the name from the path; other URIs query DISPLAY_NAME, and an
                // empty cursor yields null, which fails unless nameRaw is also null.
                val name = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                    File(uri.path.orEmpty()).name
                } else {
                    model.getApplication<Application>().contentResolver.query(
                        uri,
                        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                        null,
                        null,
                        null
                    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                }
                if (name != entry.media.nameRaw) return "File name changed since scan"
                // Metadata-only scans, or digests built from metadata, were matched on name and
                // size alone, so matching those here is enough and decoding is skipped.
                if (model.scanOptions.metadataOnly || entry.fingerprint.digest.startsWith("metadata:")) {
                    return null
                }
            }
            // The media is fingerprinted again and compared by equality with the scanned
            // fingerprint; a null result means decoding failed.
            val print = model.fingerprint(entry.media)
                ?: return "Could not decode media for safety check"
            if (print != entry.fingerprint) {
                // The log records only dimensions, duration and which parts differ, not the hash
                // values.
                LibraryDebugLog.mark(
                    model.getApplication<Application>(),
                    "duplicate.revalidation.changed",
                    "id=${entry.media.id} dimensions=${print.width}x${print.height} " +
                        "duration=${print.duration} hashesEqual=${print.hashes == entry.fingerprint.hashes} " +
                        "colorsEqual=${print.colors == entry.fingerprint.colors}"
                )
                return "Media changed since scan"
            }
            null
        } catch (_: SecurityException) {
            "File access denied"
        } catch (_: FileNotFoundException) {
            "File is missing or unreadable"
        } catch (error: CancellationException) {
            // Rethrown for the same cancellation reason as in execute, rather than reported as an
            // unverifiable file.
            throw error
        } catch (error: Exception) {
            "Cannot verify media (${error.javaClass.simpleName})"
        }
    }

}
