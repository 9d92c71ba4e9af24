/*
 * Holds the form and progress state for a ZIP extraction screen and runs the extraction off the
 * main thread. The screen observes ui. initialize seeds defaults once, the setters edit the form,
 * and chooseLocation records the destination tree. run snapshots the form, marks the state busy,
 * streams progress messages from ZipExtraction.extract, and clears busy at the end. While busy,
 * edits and repeated runs are ignored.
 */
package app.iso.gk.ui.offcanvas

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.iso.gk.utils.ZipExtraction
import app.obvoto.shared.screens.ZipExtractionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ZIP 解压界面的状态容器。
 *
 * 文件 I/O 在 IO 调度器上进行，界面只观察 [ui]。
 */
class ZipExtractionModel(app: Application) : AndroidViewModel(app) {

    private val state = MutableStateFlow(ZipExtractionState())
    val ui: StateFlow<ZipExtractionState> = state.asStateFlow()

    var tree: Uri? = null
        private set

    private var initialized = false

    /** 只在首次调用时设置默认文件夹名与目标提示。 */
    fun initialize(name: String, parent: String?) {
        // Later calls return here, so they cannot reset a name the user has already edited.
        if (initialized) return
        initialized = true

        // Strips the last extension, so "photos.zip" becomes "photos" and "archive" stays
        // "archive"; ".zip" leaves a blank string, which falls back to "Extracted files".
        val defaultName = name.substringBeforeLast('.', name).ifBlank { "Extracted files" }
        state.value = ZipExtractionState(
            folderName = defaultName,
            destinationHint = parent ?: "Choose a folder"
        )
    }

    fun selectMode(createFolder: Boolean) = state.update {
        if (it.busy) it else it.copy(createFolder = createFolder)
    }

    fun setFolderName(name: String) = state.update {
        if (it.busy) it else it.copy(folderName = name)
    }

    fun chooseLocation(uri: Uri) {
        if (state.value.busy) return
        tree = uri
        state.update { it.copy(destinationHint = uri.toString()) }
    }

    fun run(source: Uri, parent: String?) {
        val current = state.value
        if (current.busy) return

        val destinationTree = tree
        // Trimmed name only when creating a folder; otherwise null is passed to extract.
        val requestedFolderName = current.folderName.trim().takeIf { current.createFolder }

        state.update { it.copy(busy = true, message = "Extracting…") }

        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // The progress callback runs in the IO context; state.update applies each
                    // change atomically, so concurrent updates do not drop each other's fields.
                    ZipExtraction.extract(
                        getApplication(),
                        source,
                        parent,
                        destinationTree,
                        requestedFolderName
                    ) { progress ->
                        state.update { it.copy(message = "Extracting: $progress") }
                    }
                }

                state.update {
                    it.copy(message = "Extracted ${result.extracted} files · ${result.skipped} existing files skipped")
                }
            } catch (error: Exception) {
                // Rethrows cancellation so a cancelled scope is not reported as a failed
                // extraction.
                if (error is CancellationException) throw error
                state.update {
                    it.copy(message = "Extraction failed: ${error.message}. Completed files were retained.")
                }
            } finally {
                // Runs after success, failure or cancellation, so the screen is never left stuck
                // busy.
                state.update { it.copy(busy = false) }
            }
        }
    }
}
