/*
 * Copies a content URI's bytes into a new temporary PDF in the app cache on the shared
 * document-provider pool, and returns that file. The caller thread and the worker share a
 * cancelled flag, a completed flag and the output reference, all guarded by one lock. The worker
 * checks for cancellation before opening the stream and during the copy, and it deletes the file
 * on any failure. If waiting for the worker fails, the caller sets cancelled so that whichever
 * side finishes last deletes the file.
 */
package app.iso.gk.ui.viewer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.use

object DocumentProviderFiles {
    fun copyPdf(context: Context, uri: Uri): File {
        val resolver: ContentResolver = context.applicationContext.contentResolver
        val cacheDir = context.applicationContext.cacheDir
        val lock = Any()
        // Set only by the caller after run throws; the worker reads it at each checkpoint and
        // inside the copy callback.
        var cancelled = false
        // True once the worker no longer touches the file, which tells the caller whether it must
        // do the delete itself.
        var completed = false
        var output: File? = null

        return try {
            DocumentProviderWork.shared.run {
                val file = File.createTempFile("pdf-viewer-", ".pdf", cacheDir)
                synchronized(lock) { output = file }
                try {
                    synchronized(lock) {
                        if (cancelled) throw IOException("Document opening cancelled")
                    }
                    val input = resolver.openInputStream(uri)
                        ?: throw IOException("Cannot read document")
                    input.use { source ->
                        synchronized(lock) {
                            if (cancelled) throw IOException("Document opening cancelled")
                        }
                        FileOutputStream(file).use { target ->
                            BoundedDocumentCopy.copy(source, target) {
                                // The callback takes the lock on every poll because the caller may
                                // set cancelled from another thread mid-copy.
                                synchronized(lock) { cancelled }
                            }
                        }
                    }
                    synchronized(lock) {
                        completed = true
                        // The caller may have given up between the copy ending and this point; the
                        // file would then never be returned, so it is removed.
                        if (cancelled) file.delete()
                    }
                    file
                } catch (error: Throwable) {
                    synchronized(lock) {
                        completed = true
                        file.delete()
                    }
                    throw error
                }
            }
        } catch (error: Exception) {
            synchronized(lock) {
                cancelled = true
                // If the worker has not completed, it is still writing and will delete the file
                // itself once it sees cancelled.
                if (completed) output?.delete()
            }
            throw error
        }
    }
}
