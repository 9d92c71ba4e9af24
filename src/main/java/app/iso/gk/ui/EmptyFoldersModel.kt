/*
 * Keeps a saved list of folders, scans them for empty subfolders, and can then move what the scan
 * found to the Recycle Bin. Folder list, enabled flag and marker option live in SharedPreferences
 * and are mirrored in the `state` flow that the UI observes. `run(false)` scans and stores its
 * result as `plan`; `run(true)` recycles only that stored plan. Any change to folders or markers
 * drops `plan`, so a recycle always needs a fresh scan. The launched job is kept in `work` so that
 * `stop()` or disabling can cancel it.
 */
package app.iso.gk.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.Album
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EmptyFolderScan
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.PluginOperationNotifications
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.moveMediaToRecycleBin
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.ProgressStripItem
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

class EmptyFoldersModel(application: Application) : AndroidViewModel(application) {
    /**
     * `plan` is non-null only after a finished scan that nothing has invalidated since;
     * `completed` marks whether the last run ended with any result.
     */
    data class State(val paths: List<String> = emptyList(), val enabled:Boolean=true, val markers:Boolean=true, val busy: Boolean = false, val status: String = "Choose a folder to scan its subfolders.", val plan: EmptyFolderScan.Result? = null,val completed:Boolean=false)
    private val prefs = application.getSharedPreferences("empty_folders", Context.MODE_PRIVATE)
    /**
     * Missing or malformed JSON yields an empty list rather than a crash.
     */
    private fun savedPaths(): List<String> = runCatching { JSONArray(prefs.getString("folders", "[]")!!).let { a -> (0 until a.length()).map(a::getString) } }.getOrDefault(emptyList())
    val state = MutableStateFlow(State(paths = savedPaths(), enabled = prefs.getBoolean("enabled", true),markers=prefs.getBoolean("markers",true)))
    /**
     * Canonicalising before `distinct()` makes two spellings of the same folder collapse into one
     * entry; the old plan no longer matches the list, so it is cleared.
     */
    fun folder(path: String) { if (state.value.busy) return; val folder = File(path).canonicalPath; val paths = (state.value.paths + folder).distinct(); prefs.edit().putString("folders", JSONArray(paths).toString()).apply(); state.value = state.value.copy(paths = paths, status = "Ready to scan ${paths.size} folders", plan = null,completed=false) }
    /**
     * Removal matches the stored string exactly, which is the canonical form saved by `folder`.
     */
    fun remove(path: String) { if (state.value.busy) return; val paths = state.value.paths - path; prefs.edit().putString("folders", JSONArray(paths).toString()).apply(); state.value = state.value.copy(paths = paths, plan = null,completed=false) }
    /**
     * Unlike the other setters this is not blocked while busy, so turning the feature off also
     * cancels a running job.
     */
    fun enabled(on: Boolean) { prefs.edit().putBoolean("enabled", on).apply(); state.value = state.value.copy(enabled = on); if (!on) stop() }
    fun reportError(message: String) { state.value = state.value.copy(status = message) }
    /**
     * Markers change what the scan reports, so an existing plan would be stale.
     */
    fun markers(on: Boolean) { if (!state.value.busy) { prefs.edit().putBoolean("markers", on).apply(); state.value = state.value.copy(markers = on, plan = null,completed=false) } }
    private var work: Job? = null
    fun stop() { work?.cancel() }
    fun run(recycle: Boolean) {
        // Each rejected precondition returns silently without changing status.
        if (state.value.busy || !state.value.enabled || state.value.paths.isEmpty()) return
        val application = getApplication<Application>()
        if (!BackupReadOnly.allow(application)) return
        // The job works from this snapshot of paths, markers and plan; the setters refuse edits
        // while `busy` is set.
        val before = state.value
        state.value = before.copy(busy=true,status=if(recycle)"Moving folders to Recycle Bin…" else "Scanning folders…",completed=false)
        notifyProgress(recycle)
        work=viewModelScope.launch {
            var moved=0
            var skipped=0
            try {
                val roots=FileBrowser.roots(application).map { it.path }
                val folders=before.paths.map{ FileBrowser.checked(it,roots) }
                // Checked once before any work; the recycle loop checks transfers again before
                // each folder.
                if (DeviceSync.isTransferring() || SyncRunQueue.active) throw IllegalStateException("Wait for sync to finish before cleaning folders.")
                DuplicateScanCompletion.success(if(recycle)"Recycling empty folders" else "Scanning folders",DialogPlugin.CLEANUP.startedTitle())
                if (!recycle) {
                    // The outer job is captured so the IO lambdas can check for cancellation
                    // against it.
                    val job=currentCoroutineContext()
                    // The access check passed to the scan is true only when `FileBrowser.checked`
                    // does not throw. Status and notification update only when `count` is a
                    // multiple of 25, such as 25 or 50, which limits update traffic.
                    val result=withContext(Dispatchers.IO){ folders.mapIndexed{index,folder->job.ensureActive();EmptyFolderScan.scan(folder,before.markers,{runCatching{FileBrowser.checked(it.path,roots);true}.getOrDefault(false)},{job.ensureActive()}){count->if(count%25==0){state.value=state.value.copy(status="Folder ${index+1}/${folders.size} · ${folder.name} · checked $count folders…");notifyProgress(false)}}}.let(EmptyFolderScan::combine) }
                    state.value=state.value.copy(status="${result.folders.size} folders found · ${result.checked} checked · ${result.skipped} inaccessible or protected",plan=result,completed=true)
                } else {
                    // Recycling is allowed only after a scan in this session has produced a plan.
                    val result=before.plan?:throw IllegalStateException("Scan the folder first")
                    folders.forEach { requested ->
                        val complete=ScanTransferGuard.transfer(emptyList(),requested.path,null){
                            withContext(Dispatchers.IO){
                                // The trailing slash keeps root `/a/b` from matching a target like
                                // `/a/bc/x`, because the prefix tested is `/a/b/`.
                                val root=requested.path.trimEnd('/')+"/"
                                // When requested roots nest, a target can come up under more than
                                // one root; the `exists()` check skips it once it is gone.
                                for(target in result.folders.filter{it.path.startsWith(root)}.distinctBy{it.path}){
                                    val folder=File(target.path)
                                    if(folder.exists()){
                                        coroutineContext.ensureActive()
                                        // Read-only state and sync are checked again for each
                                        // folder, so a change midway stops the remaining work.
                                        BackupReadOnly.requireWritable()
                                        if(DeviceSync.isTransferring()) throw IllegalStateException("Sync started. Remaining folders were left untouched.")
                                        FileBrowser.checked(target.path,roots,true)
                                        // A null result counts the folder as skipped and leaves it
                                        // alone.
                                        val current=EmptyFolderScan.current(target)
                                        if(current==null) skipped++ else {
                                            val source=File(target.path)
                                            // The album id is derived from the path's hash code,
                                            // so the same path always gives the same id.
                                            val album=Album(source.name,source.path.hashCode().toLong(),emptyList(),source.path)
                                            val session=RecycleAlbums.create(application,album,"empty_folders")
                                            // `all` stops at the first failed move, so later items
                                            // stay in place.
                                            val ok=current.all{moveMediaToRecycleBin(application,FileBrowser.rawMedia(it),session,"empty_folders")}
                                            RecycleAlbums.finish(application,session,album,ok)
                                            // A folder counts as moved only if every move
                                            // succeeded and the folder itself no longer exists.
                                            if(ok&&!source.exists()){moved++}else{skipped++}
                                            state.value=state.value.copy(status="$moved folders recycled · $skipped skipped")
                                            // The total is the size of the whole plan, across
                                            // every requested root.
                                            notifyProgress(true,moved+skipped,result.folders.size)
                                        }
                                    }
                                }
                            }
                        }
                        // A null result from the guard means it did not run the block, so this
                        // root was not touched.
                        if(complete==null) throw IllegalStateException("A duplicate scan is using this folder. Stop it or try again after it finishes.")
                    }
                    // The media cache is cleared only after every root has been handled.
                    MediaItemsCache.clear(application)
                    state.value=state.value.copy(status="$moved folders moved to Recycle Bin · $skipped skipped",plan=null,completed=true)
                }
            } catch(e:CancellationException) {
                // The plan is dropped on stop, and `completed` is true if any folder was already
                // moved.
                state.value=state.value.copy(status="Stopped · $moved folders recycled. Remaining folders retained.",plan=null,completed=moved>0)
            } catch(e:Exception) {
                // Any other failure's message becomes the status, and the plan is discarded.
                state.value=state.value.copy(status=e.message?:"Unable to access this folder",plan=null,completed=moved>0)
            } finally {
                ActiveOperationDock.cleanupProgress(null)
                state.value=state.value.copy(busy=false)
                // `plan` survives only a successful scan, so that case gets the scan title;
                // otherwise `completed` selects between success and attention.
                val title=when{state.value.plan!=null->"Empty folder scan complete";state.value.completed->"Folder cleanup complete";else->"Folder cleanup needs attention"}
                PluginOperationNotifications.complete(application,NOTIFICATION_TAG,title,state.value.status,openIntent())
            }
        }
    }
    private fun openIntent() = Intent(getApplication(), EmptyFoldersActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    /**
     * The current status text is read at call time, so callers set status before calling.
     */
    private fun notifyProgress(recycle:Boolean,current:Int=0,total:Int=0){
        ActiveOperationDock.cleanupProgress(ProgressStripItem("cleanup",CountOperation.CLEANUP,current,total,state.value.status))
        PluginOperationNotifications.progress(getApplication(),NOTIFICATION_TAG,if(recycle)"Deleting empty folders" else "Scanning for empty folders",state.value.status,current,total,openIntent())
    }
    companion object {
        private const val NOTIFICATION_TAG = "plugin:empty-folders"
    }
}
