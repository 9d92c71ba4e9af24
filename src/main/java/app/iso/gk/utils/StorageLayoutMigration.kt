/*
 * Moves recycled files out of the legacy public recycle folders into the private recycle bin, then
 * moves the legacy obvoTo root folder to its new location and rewrites stored paths that point
 * into it. Each activity resume may trigger a run, but at most one runs at a time, and none starts
 * after a run succeeds in this process or without all-files access. A run holds the BackupReadOnly
 * lock throughout and does the trash step before the folder step. Progress is journaled in shared
 * preferences, so a run that fails or is killed can resume later.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.AtomicFile
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncStore
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object StorageLayoutMigration {
    /**
     * Set only after both migrations finish without throwing, so later resumes in this process
     * skip the work.
     */
    @Volatile var completedThisProcess = false
    /**
     * Keeps overlapping resumes from starting a second concurrent run.
     */
    private val busy = AtomicBoolean()

	fun install(application: Application) {
        if (System.getProperty("obvoto.deviceTest") == "true") return
		application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Every resume calls start; its guards make repeated calls return early.
            override fun onActivityResumed(activity: Activity) = start(application)
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
			override fun onActivityPaused(activity: Activity) = Unit
			override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
			override fun onActivityStarted(activity: Activity) = Unit
			override fun onActivityStopped(activity: Activity) = Unit
		})
	}

	private fun start(application: Application) {
        // The compareAndSet is checked last, so busy is only claimed when a coroutine is actually
        // launched and will reset it.
        if (completedThisProcess || !hasAllFilesAccess() || !busy.compareAndSet(false, true)) return
		CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var locked = false
            try {
                withContext(Dispatchers.Main) {
                    BackupReadOnly.acquire(application, true)
                    // Set inside the Main block so the finally releases the lock only if acquire
                    // returned normally.
                    locked = true
                }
                withContext(BackupReadOnly.workerContext()) {
                    migrateTrash(application)
                    migrateDefaultFolder(application)
                }
                completedThisProcess = true
            } catch (error: Exception) {
                // A failure leaves completedThisProcess false, so the next resume retries from the
                // journaled state.
                LibraryDebugLog.mark(application, "storage.migration.pending", error.message.orEmpty())
            } finally {
                if (locked) BackupReadOnly.release()
                // Cleared on both success and failure so a later resume can start again.
                busy.set(false)
            }
        }
	}

    internal fun migrateTrash(c: Context, legacyDirectories: List<File>? = null) {
		val recycleOrigins = c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
        val relocations = c.getSharedPreferences("recycle_relocation", Context.MODE_PRIVATE)
        val recycleBin = RecycleBinUtil.getRecycleBinDirectory().apply {
            mkdirs(); File(this, ".nomedia").createNewFile()
        }
        val legacyRoots = legacyDirectories ?: listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        ).map { File(it, "J Gallery Recycle Bin") }
        // Files named ".pending-…" that are more than one hour old (60 * 60 * 1000 = 3,600,000 ms)
        // and have no origin record get one under "obvoTo Restored", so the loop below treats them
        // as recycled items.
        for (legacy in legacyRoots) for (staged in legacy.listFiles().orEmpty()
            .filter { it.isFile && it.name.startsWith(".pending-") && System.currentTimeMillis() - it.lastModified() > 60 * 60 * 1000 }) {
            if (recycleOrigins.contains(staged.path)) continue
            // The regex strips the staging prefix, so ".pending-123-a.jpg" restores as "a.jpg".
            val restored = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "obvoTo Restored/" + staged.name.replaceFirst(Regex("^\\.pending-[0-9]+-"), ""))
            check(recycleOrigins.edit().putString(staged.path, restored.path).commit())
        }
        // Keys still in recycle_relocation are included so that an interrupted move is finished
        // even if its origin record was already rekeyed.
        for (key in (recycleOrigins.all.keys + relocations.all.keys).toSet()) {
            // A journaled "old" path wins over resolving the key. Files outside RecyclePathPolicy,
            // or already in the bin, are left alone.
            val record = relocations.getString(key, null)?.let(::JSONObject); val old = record?.getString("old")?.let(::File) ?: legacyFileFor(c, key) ?: continue; if (!RecyclePathPolicy.contains(old.parent.orEmpty()) || old.parentFile == recycleBin) continue  // Already in the private bin.
            // Reusing the journaled target makes a retry move to the same name. Otherwise the
            // first free name is chosen: "a.jpg", then "a (1).jpg", "a (2).jpg".
            val target = record?.getString("new")?.let(::File) ?: File(recycleBin, old.name).let { base ->
                var file = base; var index = 1; while (file.exists()) { file = File(recycleBin, "${old.nameWithoutExtension} ($index).${old.extension}"); index++ }; file
            }
            // The journal entry is committed before the rename, so a crash after the rename can
            // still finish the bookkeeping.
            if (record == null) check(relocations.edit().putString(key, JSONObject().put("old", old.path).put("new", target.path).toString()).commit())
            // If the old file is gone and the target exists, the rename already happened and only
            // bookkeeping remains.
            when { old.exists() && target.exists() -> error("Recycle destination already exists"); old.exists() && !old.renameTo(target) -> error("Could not relocate recycled file") }
            // Neither file present: the journal entry is kept and the bookkeeping is skipped.
            if (!target.isFile) continue
            // Each store is rekeyed from the key, the old path and its file URI to the target
            // path. recycled_albums keys carry a "member:" prefix.
            for (name in listOf("recycle_origins", "recycle_media_state", "recycled_albums")) with(c.getSharedPreferences(name, Context.MODE_PRIVATE)) {
                for (from in listOf(key, old.path, Uri.fromFile(old).toString()).distinct()) {
                    val fromKey = if (name == "recycled_albums") "member:$from" else from
                    val toKey = if (name == "recycled_albums") "member:${target.path}" else target.path
                    val value = getString(fromKey, null) ?: continue
                    check(edit().putString(toKey, value).remove(fromKey).commit())
                }
            }
            // Both the original key and the old path map to the new path. recoveryKey reads these
            // aliases.
            check(c.getSharedPreferences("recycle_key_aliases", Context.MODE_PRIVATE).edit().putString(key, target.path).putString(old.path, target.path).commit())
            RecycleFileExtras.forget(c, old); RecycleFileExtras.remember(c, target)
            // The journal entry is removed only after every rekeying commit succeeds.
            check(relocations.edit().remove(key).commit())
            // Scanning the old path lets the media store drop its entry for the moved file.
            MediaScannerConnection.scanFile(c, arrayOf(old.path), null, null)
            // File.delete removes a directory only when it is empty, so a legacy folder that still
            // holds files stays.
            old.parentFile?.takeIf { it.name == "J Gallery Recycle Bin" }?.delete()
        }
	}

    /**
     * Takes absolute paths as is, takes file URIs by their path, and asks other URIs for the
     * "_data" column. Any exception yields null.
     */
    private fun legacyFileFor(c: Context, key: String): File? = runCatching {
        val uri = Uri.parse(key)
        val path = when {
            key.startsWith('/') -> key
            uri.scheme == "file" -> uri.path
            else -> c.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }
        path?.let(::File)
    }.getOrNull()

    /**
     * Returns the key unchanged when no alias was recorded.
     */
    fun recoveryKey(c: Context, key: String): String =
        c.getSharedPreferences("recycle_key_aliases", Context.MODE_PRIVATE).getString(key, key) ?: key

    internal suspend fun migrateDefaultFolder(
        c: Context,
        old: File = ObvoToStorage.legacyRoot(),
        target: File = ObvoToStorage.destinationRoot()
    ) {
        val state = c.getSharedPreferences("storage_layout", Context.MODE_PRIVATE)
        // Once marked complete, later runs do nothing, even if the old folder reappears.
        if (state.getBoolean("root_complete", false)) return
		if (old.exists()) {
            // Merging two existing roots is refused, so the run fails and stays pending.
            check(!target.exists()) { "Both obvoTo folders exist; keep both until their contents can be reconciled" }
            // Symbolic-link directories are not entered, so linked content outside the folder is
            // not collected.
            val media = old.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }.filter { it.isFile }
                .map { FileBrowser.media(c, it) }.toList()
            // Recorded before the rename, so path rebasing still runs on a retry after the old
            // folder has already been moved.
            check(state.edit().putBoolean("root_started", true).commit())
            val result = renameAlbum(c, Album("obvoTo", 0, media, old.path), "obvoTo", target)
            check(result.renamed) { result.message.toString() }
            // Skipped when the application context is not App.
            withContext(Dispatchers.Main) { (c.applicationContext as? App)?.libraryViewModel?.reconcileMediaChanges(result.changedMedia) }
		}
        // Runs whenever a move was started, including retries after a crash that followed the
        // rename.
        if (target.exists() && state.getBoolean("root_started", false)) {
            SyncStore(c).update { shares -> SyncPeers.ids(shares).forEach { id -> SyncPeers.update(shares, id) { share ->
                share.optJSONArray("folders")?.let { folders -> repeat(folders.length()) { index ->
                    val item = folders.getJSONObject(index)
                    FolderRenamePaths.rebase(item.optString("path"), old.path, target.path)?.let { item.put("path", it) }
                } }
                FolderRenamePaths.rebase(share.optString("root"), old.path, target.path)?.let { share.put("root", it) }
            } } }
            SettingsSharedPrefs.getEditsSaveFolder(c)?.let { FolderRenamePaths.rebase(it, old.path, target.path)?.let { edits -> SettingsSharedPrefs.setEditsSaveFolder(c, edits) } }
            // Each history file is rewritten through AtomicFile. failWrite on error keeps the
            // previous contents before rethrowing.
            File(c.filesDir, "quick-share-history").listFiles().orEmpty().filter { it.extension == "json" }.forEach { file ->
                val history = JSONObject(file.readText())
                history.optJSONArray("items")?.let { items -> repeat(items.length()) { index -> val item = items.getJSONObject(index)
                    FolderRenamePaths.rebase(item.optString("path"), old.path, target.path)?.let { item.put("path", it) } } }
                val atomic = AtomicFile(file)
                val stream = atomic.startWrite()
                try {
                    stream.write(history.toString().toByteArray())
                    atomic.finishWrite(stream)
                } catch (e: Throwable) {
                    atomic.failWrite(stream)
                    throw e
                }
            }
        }
        // Written last, so any earlier failure leaves the folder migration to be redone.
        check(state.edit().putBoolean("root_complete", true).commit())
        ObvoToStorage.rootReady()
	}
}
