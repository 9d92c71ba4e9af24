/*
 * Creates folders, plans recycling and moves or copies selected files between storage folders,
 * publishing progress through three LiveData fields. create and transfer both return at once while
 * busy is true. Each does its file work on the IO dispatcher, then back on the main thread sets
 * status, clears busy, bumps changes and asks the app's library view model to refresh album
 * metadata. transfer first builds a TransferPlan that checks every path and creates the target
 * folders, then hands the media items to MoveMediaViewModel and, after a move, deletes the emptied
 * source folders. recyclePlan only gathers items and albums and changes nothing on disk.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FolderRenamePaths
import app.iso.gk.utils.RenamePolicy
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilesOperationsViewModel(application: Application) : AndroidViewModel(application) {
    val busy = MutableLiveData(false)
    val status = MutableLiveData<String?>()
    /**
     * Counter that each finished create or transfer raises by one, so observers can reload even
     * when status is unchanged.
     */
    val changes = MutableLiveData(0)

    private fun changed() { changes.value = (changes.value ?: 0) + 1 }

    /**
     * Media items to recycle plus one Album for every folder found under the selected paths.
     */
    data class RecyclePlan(val items:List<MediaItemObj>, val folders:List<Album>)
    fun create(parent: String, name: String) {
        if (busy.value == true) return
        busy.value = true
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Every failed check throws, and runCatching turns it into a failure whose message
                // becomes the status text.
                runCatching {
                    val app = getApplication<Application>()
                    if (!FileAccessPrompt.hasRequiredAccess(app)) throw IllegalStateException("All files access is needed")
                    if (!RenamePolicy.isValid(name)) throw IllegalArgumentException("Enter a valid folder name")
                    val roots = FileBrowser.roots(app).map { it.path }
                    val parentFolder = FileBrowser.checked(parent, roots)
                    if (!parentFolder.isDirectory) throw IllegalStateException("The parent folder is unavailable")
                    val target = File(parentFolder, name)
                    if (target.exists()) throw IllegalStateException("A file or folder already uses that name")
                    if(!target.mkdir()) throw IllegalStateException("Could not create the folder. Check folder access")
                    // The folder is remembered as a created album under an external storage
                    // documents URI only when a document id can be built; otherwise it exists on
                    // disk but is not recorded.
                    FolderRenamePaths.documentId(target.path)?.let { documentId ->
                        val documentUri = DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            documentId
                        )
                        CreatedAlbums.remember(
                            app,
                            documentUri,
                            name,
                            target.path
                        )
                    }
                    target
                }
            }
            status.value = result.fold({ "Created ${it.name}" }, { it.message ?: "Could not create folder" })
            busy.value = false; changed()
            (getApplication<Application>() as App).libraryViewModel.refreshAlbumMetadata()
        }
    }
    /**
     * Selected files become single media items, while selected folders are walked so that each
     * folder found adds its direct files and one Album.
     */
    suspend fun recyclePlan(paths: List<String>): RecyclePlan = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        val roots = FileBrowser.roots(app).map { it.path }
        val items = mutableListOf<MediaItemObj>(); val folders = mutableListOf<Album>()
        FileBrowser.selected(paths, roots).forEach { item ->
            if (item.isFile) items += FileBrowser.media(app, item)
            else FileBrowser.directories(item, roots) { coroutineContext.ensureActive() }.forEach { folder ->
                val children = folder.listFiles()?.filter(File::isFile) ?: throw IllegalStateException("Cannot read ${folder.name}")
                val mediaItems = children.map {
                    coroutineContext.ensureActive()
                    FileBrowser.media(app, it)
                }
                items += mediaItems
                folders += Album(folder.name, FileBrowser.stableId(folder.path), mediaItems, folder.path)
            }
        }
        // A file selected directly and also reached through a selected folder appears once, kept
        // by its first uri.
        RecyclePlan(items.distinctBy { it.uri }, folders)
    }
    fun transfer(paths: List<String>, destination: String, copy: Boolean, moves: MoveMediaViewModel) {
        if (busy.value == true) return
        busy.value = true
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                if (!FileAccessPrompt.hasRequiredAccess(app)) throw IllegalStateException("All files access is needed")
                val plan = withContext(Dispatchers.IO) { buildTransferPlan(app, destination, paths, coroutineContext) }
                // Passes the plan's items, the per-folder targets and the copy flag; the isActive
                // lambda ties the move to this coroutine's cancellation.
                val result = moves.moveOrganizerMatches(plan.items, destination, true, { isActive }, copy, false, plan.targets, { true }, { _, _ -> }) { _, _, _ -> }
                // Remove the emptied source folders in reverse order once their files were moved
                if (!copy && !result.canceled) withContext(Dispatchers.IO) {
                    CreatedAlbums.withDirectoryCleanup(app, plan.roots.map { it.path }) {
                        // File.delete removes only empty directories, so a folder still holding a
                        // file or subfolder stays, and reversing the walk order lets later-listed
                        // folders go before earlier ones.
                        plan.folders.asReversed().forEach { it.first.delete() }
                    }
                }
                // For example 10 planned items with 7 moved and 1 skipped leave 2, reported as not
                // moved; the floor of zero keeps the count from going negative.
                val remaining = (plan.items.size - result.moved - result.skipped).coerceAtLeast(0)
                status.value = when {
                    result.canceled -> "Stopped after ${result.moved} files; remaining originals kept"
                    remaining > 0 -> "$remaining files could not be ${if (copy) "copied" else "moved"}; remaining originals kept"
                    result.skipped > 0 -> "${result.skipped} files skipped; originals kept"
                    else -> null
                }
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) {
                AppDiagnostics.report("Files.transfer", error)
                status.value = error.message ?: "Transfer failed; remaining files were kept"
            } finally {
                // Runs on success, failure and cancellation alike, so busy is always cleared and
                // listeners are told.
                busy.value = false; changed(); (getApplication<Application>() as App).libraryViewModel.refreshAlbumMetadata()
            }
        }
    }

    /**
     * roots are the selected top-level folders, folders pairs each source folder with its target,
     * and targets maps a source folder path to the destination path for its files.
     */
    private data class TransferPlan(
        val roots:List<File>,
        val folders:List<Pair<File,File>>,
        val items:List<MediaItemObj>,
        val targets:Map<String,String>)

    /**
     * Checks every selected path and all targets before creating any folder, so a rejected
     * transfer leaves the disk untouched.
     */
    private fun buildTransferPlan(app: Application, destinationPath: String, paths: List<String>, coroutineContext: CoroutineContext): TransferPlan {
        val roots = FileBrowser.roots(app).map { it.path }; val destination = FileBrowser.checked(destinationPath, roots)
        if(!destination.isDirectory) throw IllegalStateException("Destination is unavailable")
        val selected = FileBrowser.selected(paths, roots)
        val folders = mutableListOf<Pair<File,File>>(); val items=mutableListOf<MediaItemObj>(); val targets=linkedMapOf<String,String>()
        selected.forEach { item -> coroutineContext.ensureActive()
            // Moving an item into the folder that already holds it is refused.
            if (item.parent == destination.path) throw IllegalArgumentException("Choose a different destination folder")
            if (item.isDirectory && FileBrowser.within(destination.path, item.path)) throw IllegalArgumentException("A folder cannot be moved or copied inside itself")
            // A folder keeps its own name under the destination: for a selected /x/A, the
            // subfolder /x/A/B maps to destination/A/B, and a plain file already at that target
            // path stops the plan.
            if(item.isFile) addFileToPlan(coroutineContext,roots,app,items,targets,item,destination)
            else FileBrowser.directories(item,roots){coroutineContext.ensureActive()}.forEach { source->val target=File(destination, source.relativeTo(item.parentFile!!).path) .let { FileBrowser.checked(it.path,roots) }; if(target.exists()&&!target.isDirectory) throw IllegalArgumentException("A file already uses folder name ${target.name}"); folders+=source to target; source.listFiles()?.let{children->
                if(children.any{Files.isSymbolicLink(it.toPath())}) throw IllegalArgumentException("A symbolic link appeared; files were kept")
                children.filter(File::isFile).forEach {f->addFileToPlan(coroutineContext,roots,app,items,targets,f,target)}}
                ?:throw IllegalStateException("Cannot read ${source.name}")}
        }
        /**
         * Target folders are created only after the whole tree passed its checks; one that already
         * exists is reused.
         */
        folders.forEach {(_,target)->coroutineContext.ensureActive();if(!target.isDirectory&&!target.mkdirs()) throw IllegalStateException("Cannot create ${target.name}")}
        return TransferPlan(selected.filter(File::isDirectory),folders,items,targets)
    }

    /**
     * Rejects a file whose name is taken by a folder at the target; every file from one source
     * folder shares a targets key, so the last destination written for that folder wins.
     */
    private fun addFileToPlan(coroutineContext: CoroutineContext,roots:List<String>,app:Application,items:MutableList<MediaItemObj>,target:MutableMap<String,String>,file:File,destination:File){coroutineContext.ensureActive(); FileBrowser.checked(file.path,roots,true); val destinationFile=FileBrowser.checked(File(destination,file.name).path,roots);if(destinationFile.isDirectory)throw IllegalArgumentException("A folder already uses file name ${file.name}");val item=FileBrowser.media(app,file);items+=item;target[item.folderPath.orEmpty()]= destination.path}
}
