/*
 * Moves media that the organizer's rules match. tick scans MediaStore once under all the chosen
 * rules' roots, then filters that list per rule, drops files already recorded as moved and hands
 * the rest to MoveMediaViewModel. Each rule's progress goes to AutoOrganizeActivity and its
 * outcome goes to AutoOrganizeStore as a status line. runAutoOrganize sets the foreground flag
 * that later moves receive, then lets the activity drive the passes.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.ContentUris
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.runForegroundAutoOrganize
import app.iso.gk.viewmodel.MoveMediaViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * One pass of the automatic organizer: finds the media in each runnable rule's source that the
 * rule matches and has not moved yet, and moves them to the rule's destination.
 */
class AutoOrganizeRunner(context: Context, private val mover: MoveMediaViewModel) {
    private val app = context.applicationContext
    /**
     * Only runAutoOrganize sets this, and nothing in this class sets it back to false; it is
     * passed to every move as its foreground flag.
     */
    private var foreground = false

    /** Runs passes while the activity is started; moves may then ask the user about conflicts. */
    suspend fun runAutoOrganize(activity: MainActivity) {
        foreground = true
        activity.runForegroundAutoOrganize(this)
    }

    /** Runs every runnable rule, or only [ruleId]; returns how many files moved. */
    suspend fun tick(ruleId: String? = null): Int {
        // A null ruleId keeps all runnable rules; an unknown id leaves none, so the pass returns 0
        // without taking the lock.
        val rules = AutoOrganizeStore.runnableRules(app).filter { ruleId == null || it.id == ruleId }
        // One pass at a time across the activity, the sheet and the periodic job.
        if (rules.isEmpty() || !pass.tryLock()) return 0
        // This runs only once the lock is held, so the finally below always pairs it with
        // running(false) and unlock.
        AutoOrganizeActivity.running(true)
        try {
            val media = withContext(Dispatchers.IO) { scan(AutoOrganizeRule.scanRoots(rules)) }
            var moved = 0
            for (rule in rules) {
                val matches = media.filter { matches(rule, it) && !AutoOrganizeStore.wasMoved(app, key(it)) }
                if (matches.isEmpty()) continue
                // A var because the callbacks below replace it with updated copies; each change is
                // published under this rule's id.
                var progress = AutoOrganizeActivity.Progress(found = matches.size, destination = rule.destination)
                AutoOrganizeActivity.progress(rule.id, progress)
                // allowed re-reads the store each time it is called, so it reflects the organizer
                // or this rule being disabled after the scan.
                val result = mover.moveOrganizerMatches(
                    matches, rule.destination, foreground,
                    allowed = { AutoOrganizeStore.enabled(app) && AutoOrganizeStore.rules(app).any { it.id == rule.id && it.enabled } },
                    copy = false,
                    organizerHistory = true,
                    destinationFolders = emptyMap(),
                    sourceAllowed = { matches(rule, it) },
                    currentFile = { file, destination ->
                        progress = progress.copy(currentFile = file, destination = destination)
                        AutoOrganizeActivity.progress(rule.id, progress)
                    },
                    progress = { done, skipped, phase ->
                        progress = progress.copy(moved = done, skipped = skipped, phase = phase)
                        AutoOrganizeActivity.progress(rule.id, progress)
                    },
                )
                moved += result.moved
                AutoOrganizeActivity.progress(rule.id, progress.copy(moved = result.moved, skipped = result.skipped, active = false))
                // For example, 12 matches with 9 moved, not canceled, to /sdcard/DCIM/Trips gives
                // "Moved 9 of 12 to Trips".
                AutoOrganizeStore.status(
                    app, rule.id,
                    if (result.canceled) "Stopped after moving ${result.moved} of ${matches.size}"
                    else "Moved ${result.moved} of ${matches.size} to ${File(rule.destination).name}",
                )
            }
            return moved
        } finally {
            AutoOrganizeActivity.running(false)
            pass.unlock()
        }
    }

    private fun matches(rule: AutoOrganizeRule, item: MediaItemObj) =
        rule.matches(item.folderPath.orEmpty(), item.nameRaw.orEmpty(), item.dateAdded)

    /** The same key that a finished organizer move records for its destination file. */
    private fun key(item: MediaItemObj) = "${item.folderPath}/${item.nameRaw}:${item.size}:${item.dateModified}"

    /**
     * Only image, video and audio rows are taken; the column indexes read below follow the
     * projection's order.
     */
    private fun scan(roots: List<String>): List<MediaItemObj> {
        val items = ArrayList<MediaItemObj>()
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DURATION, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED,
        )
        for (root in roots) {
            // A failing query for one root is dropped, so the other roots are still scanned.
            runCatching {
                // The root/% pattern takes everything below the root at any depth; trimming a
                // trailing slash first gives /a/ and /a the same pattern.
                app.contentResolver.query(
                    MediaStore.Files.getContentUri("external"), projection,
                    "${MediaStore.Files.FileColumns.DATA} LIKE ? AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?,?,?)",
                    arrayOf(root.trimEnd('/') + "/%",
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                        MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString()),
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        // Rows without a file path are skipped, since the folder name and parent
                        // come from it.
                        val file = cursor.getString(2)?.let(::File) ?: continue
                        // The content URI uses the row's own collection; any type other than video
                        // or audio falls back to images.
                        val collection = when (cursor.getInt(4)) {
                            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }
                        items += MediaItemObj(
                            id, ContentUris.withAppendedId(collection, id), cursor.getString(1) ?: file.name,
                            file.parentFile?.name, file.parent, cursor.getLong(3), cursor.getInt(4), cursor.getString(5),
                            cursor.getLong(6), cursor.getLong(7), cursor.getLong(8),
                        )
                    }
                }
            }
        }
        // Nested or repeated roots can return the same row twice; distinctBy keeps the first one
        // for each id.
        return items.distinctBy { it.id }
    }

    private companion object {
        /**
         * Living in the companion object, this one lock is shared by every runner instance.
         */
        val pass = Mutex()
    }
}
