/*
 * Renders a chosen time span of a video into a GIF in the app cache, then copies that GIF to a
 * folder when asked. start launches one render job that reports progress through state, keeps the
 * finished file in prepared and deletes any input copy it made. save works only once prepared is
 * set and nothing is busy, and it replaces job with its own coroutine. cancel and onCleared stop
 * whichever job is current, and onCleared also deletes the cached GIF.
 */
package app.iso.gk.ui.edit

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditorDestination
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.GifExport
import app.iso.gk.utils.SettingsSharedPrefs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GifExportModel(application: Application) : AndroidViewModel(application) {
    data class State(
        val busy: Boolean = true,
        val percent: Int = 0,
        val message: String = "Creating GIF…",
        val uri: Uri? = null,
        val ready: Boolean = false
    )

    /**
     * Each update builds a whole new State, so any field not passed falls back to its default;
     * progress updates therefore show busy and the default message.
     */
    val state = MutableLiveData(State())
    private var job: Job? = null
    private var started = false
    private var sourceName: String? = null
    var prepared: File? = null
        private set

    fun start(media: MediaItemObj, start: Long, end: Long) {
        // start runs at most once per model, so after a failed or canceled export a later call
        // does nothing.
        if (started) return
        started = true
        sourceName = media.nameRaw ?: media.name
        job = viewModelScope.launch {
            val app = getApplication<Application>()
            // The output file is created before the try so the catch can delete it on failure or
            // cancellation.
            val output = File.createTempFile("gif-export-", ".gif", app.cacheDir)
            var temporaryInput: File? = null
            try {
                val uri = requireNotNull(media.uri)
                // Non-file URIs are copied to a temporary file that is removed afterwards
                val input: String? = when (uri.scheme) {
                    ContentResolver.SCHEME_FILE -> requireNotNull(uri.path)
                    else -> withContext(Dispatchers.IO) {
                        FileUtil.copyUriToTempFile(uri, app, "mp4")
                    }.also {
                        // Only a copied input is recorded here, so finally never deletes the
                        // user's original file.
                        temporaryInput = it?.let { path -> File(path) }
                    }
                }
                // The IllegalArgumentException thrown here is caught below and shown as "Could not
                // create GIF: Cannot read selected video".
                require(input != null) { "Cannot read selected video" }
                GifExport.render(app, input, output, start, end) {
                    state.postValue(State(percent = it))
                }
                prepared = output
                state.postValue(State(busy = false, percent = 100, message = "GIF ready to save", ready = true))
            } catch (e: Exception) {
                output.delete()
                state.postValue(State(
                    busy = false,
                    percent = 0,
                    message = if (e is CancellationException) "GIF export canceled"
                    else "Could not create GIF: ${e.message}",
                ))
            } finally {
                temporaryInput?.delete()
            }
        }
    }

    fun save(destination: String?) {
        val file = prepared ?: return
        if (state.value?.busy == true) return
        // Setting busy before launching makes a second tap return at the busy check above.
        state.value = State(busy = true, percent = 100, message = "Saving GIF…")
        job = viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val folder = destination ?: SettingsSharedPrefs.getEditsSaveFolder(app)
                val uri = if (folder == null) {
                    GifExport.publish(app, file, sourceName)
                } else {
                    // For example, "clip.mp4" gives "clip_GIF_<millis>.gif", and a missing name
                    // gives "Video_GIF_<millis>.gif".
                    val base = (sourceName ?: "Video").substringBeforeLast('.')
                    val name = "${base}_GIF_${System.currentTimeMillis()}.gif"
                    EditorDestination.publish(app, file, folder, "image/gif", name)
                }
                (app as App).libraryViewModel.refreshMediaUris(listOf(uri))
                DuplicateScanCompletion.saved(app, uri, "GIF saved as a copy")
                state.value = State(busy = false, percent = 100, message = "GIF saved", uri = uri, ready = true)
            } catch (e: Exception) {
                // ready stays true and prepared is kept, so saving can be tried again.
                state.value = State(busy = false, percent = 100, message = "Could not save GIF: ${e.message}", ready = true)
            }
        }
    }

    fun cancel() { job?.cancel() }

    override fun onCleared() {
        job?.cancel()
        // The cached GIF stays after a successful save and is removed only here.
        prepared?.delete()
        super.onCleared()
    }
}
