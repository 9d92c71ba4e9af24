/*
 * Saves a bitmap snapshot as a PNG in the cache directory and appends it to the activity's undo
 * history, unless its bytes match the current step.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import app.iso.gk.utils.EditorExecution
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class PhotoHistoryRecorder(
    private val previous: Job?,
    private val activity: PhotoEditActivity,
    private val bitmap: Bitmap
) {
    suspend fun record() {
        var file: File? = null
        try {
            // Waits for the earlier recording job, so snapshots enter history in call order.
            previous?.join()
            file = File.createTempFile("photo-history-", ".png", activity.cacheDir)
            activity.historyFiles += file.path
            withContext(EditorExecution.dispatcher) {
                file.outputStream().use { stream ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                }
            }
            val latest = activity.photoHistory.getOrNull(activity.photoHistoryIndex)
            // Skip the entry when it matches the current history step
            val unchanged = withContext(EditorExecution.dispatcher) {
                // Compares the full PNG bytes with the current step's file. A null entry, from
                // empty history or an out-of-range index, counts as changed.
                latest != null && File(latest).readBytes().contentEquals(file.readBytes())
            }
            if (!unchanged) {
                // Drops redo entries past the current index and deletes their files; e.g. size 5
                // with index 2 removes indices 4 and 3, then the append makes index 3.
                while (activity.photoHistory.size > activity.photoHistoryIndex + 1) {
                    val stale = activity.photoHistory.removeAt(activity.photoHistory.lastIndex)
                    File(stale).delete()
                }
                activity.photoHistory += file.path
                activity.photoHistoryIndex = activity.photoHistory.lastIndex
            } else {
                file.delete()
            }
            activity.updatePhotoHistoryButtons()
        } catch (error: CancellationException) {
            file?.delete()
            throw error
        } catch (error: Exception) {
            file?.delete()
        } finally {
            // Recycles the bitmap on every path, cancellation included.
            bitmap.recycle()
        }
    }
}
