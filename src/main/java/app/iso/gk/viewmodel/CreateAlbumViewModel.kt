/*
 * Creates a new album folder inside a document tree Uri on the IO dispatcher and reports the
 * outcome once through result. The pending name and parent are stored in SavedStateHandle, so they
 * survive process recreation. create first consumes the pending name, uses busy to reject
 * overlapping runs, then checks the name, the provider and the folder's access. It creates the
 * directory, records it with CreatedAlbums and sets createdPath, then posts a SingleEvent holding
 * either success with the folder name or failure with the exception.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.RenamePolicy
import app.iso.gk.utils.SingleEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateAlbumViewModel(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application) {
    var pendingName: String?
        get() = savedState["album_name"]
        set(value) { savedState["album_name"] = value }
    /**
     * A distinct JVM name keeps this function from clashing with the setPendingName setter
     * generated for the property.
     */
    @JvmName("applyPendingName") fun setPendingName(name: String?) { pendingName = name }
    /**
     * Stored as a string and parsed back on each read; setting null stores null under the key.
     */
    var pendingParent: Uri?
        get() = savedState.get<String>("album_parent")?.let(Uri::parse)
        set(value) { savedState["album_parent"] = value?.toString() }
    /**
     * Cleared at the start of every run and set only after the album is recorded, so a failed run
     * leaves it null.
     */
    var createdPath: String? = null
        private set
    val busy = MutableLiveData(false)
    val result = MutableLiveData<SingleEvent<Result<String>>>()

    fun create(parentUri: Uri?) {
        // The pending name is cleared before the parent and busy checks, so a null parent or a run
        // already in progress still discards it.
        val name = pendingName ?: return; pendingName = null; val parent = parentUri ?: return
        // busy is read and set on the main thread before the launch, so a second call made while a
        // run is active returns here.
        if (busy.value == true) return
        createdPath = null; busy.value = true
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                try {
                    val app = getApplication<Application>()
                    // require and check throw exceptions whose messages end up in the failure
                    // Result, through the Exception catch below.
                    require(RenamePolicy.isValid(name)) { "Enter a valid album name." }
                    require(parent.authority == "com.android.externalstorage.documents") { "Choose a folder on internal storage or your SD card." }
                    // Read and write access to the tree is persisted before the folder checks, so
                    // it is kept even when a later check fails.
                    app.contentResolver.takePersistableUriPermission(parent, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    val directory = DocumentFile.fromTreeUri(app, parent) ?: error("The selected folder is unavailable.")
                    check(directory.isDirectory && directory.canWrite()) { "The selected folder is not writable." }
                    // Names are compared ignoring case: if a folder Photos already exists, the
                    // name photos is rejected.
                    check(directory.listFiles().none { it.name.equals(name, true) }) { "An album or file with this name already exists." }
                    val created = checkNotNull(directory.createDirectory(name)) { "Could not create the album." }
                    // The provider may give the new folder a different name; the requested name is
                    // used only when it reports none.
                    val folderName = created.name ?: name
                    // CreatedAlbums.absolutePath receives the new document's id and the primary
                    // external storage path; a null result fails the run.
                    val path = checkNotNull(CreatedAlbums.absolutePath(DocumentsContract.getDocumentId(created.uri), Environment.getExternalStorageDirectory().absolutePath)) {
                        "Cannot identify the new album location."
                    }
                    CreatedAlbums.remember(app, created.uri, folderName, path)
                    createdPath = path
                    Result.success(folderName)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            // Back on the main thread, busy is cleared before the event is posted, so an observer
            // that reacts to the event can start another create.
            busy.value = false; result.value = SingleEvent(outcome)
        }
    }
}
