/*
 * Copies the file at path into a fresh temp file in the cache directory and returns that copy,
 * deleting the temp file and rethrowing if the copy fails.
 */
package app.iso.gk.ui.edit

import java.io.File

internal suspend fun VideoEditActivity.mergeClipResult(path: String): File {
    val temp = File.createTempFile("merge-clip-result-", ".mp4", cacheDir)
    try {
        File(path).copyTo(temp, overwrite = true)
        return temp
    } catch (e: Exception) {
        temp.delete()
        throw e
    }
}
