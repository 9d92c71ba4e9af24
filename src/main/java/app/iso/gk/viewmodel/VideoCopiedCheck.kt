/*
 * Returns true when the source path names a readable file; otherwise it returns
 * copyVideoToTempPath's result.
 */
package app.iso.gk.viewmodel

import java.io.File

internal fun EditVideoViewModel.isVideoCopied(): Boolean {
    val sourceFilePath = sourceFilePath
    return sourceFilePath != null && File(sourceFilePath).isFile && File(sourceFilePath).canRead() ||
            copyVideoToTempPath()
}
