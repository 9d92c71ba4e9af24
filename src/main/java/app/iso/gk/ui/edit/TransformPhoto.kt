/*
 * Performs the transform and file write on the editor dispatcher, then passes the file to
 * applyPhotoFile in the caller's context.
 */
package app.iso.gk.ui.edit

import android.graphics.Matrix

import app.iso.gk.utils.EditorExecution

import java.io.File

import kotlinx.coroutines.withContext

internal suspend fun PhotoEditActivity.transformPhoto(file: File, matrix: Matrix) {
    val output = withContext(EditorExecution.dispatcher) { saveTransformedPhoto(file, matrix) }
    applyPhotoFile(output)
}
