/*
 * Stores finished duplicate-scan requests in a SQLite database: one scans row per request, one
 * files row per saved media item, and a dismissed table of diagnostic and label pairs. Saves,
 * loads, prunes and deletes are queued on one single-thread executor, so they run in the order
 * they are submitted, and their results, callbacks and request flags are applied later on the main
 * looper. save takes a snapshot of a request's state on the calling thread and rewrites its rows,
 * and load rebuilds groups, keeps and inventory from those rows. removeMedia, remove and
 * discardRestartBatches prune rows after files or scans go away. The saving and dirty sets merge
 * repeated saves of one request into a single follow-up write.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Observer
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

object DuplicateScanHistory {
    @Volatile private var helper: Store? = null
    /**
     * One worker thread, so a save, prune or delete never overlaps another, and awaitWrites can
     * rely on tasks running first in, first out.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Ids of requests whose write is queued or running; save adds to it and only the main-thread
     * completion blocks remove from it.
     */
    private val saving = mutableSetOf<Long>()
    /**
     * Ids that asked to save while a write was already in flight; the completion runs save once
     * more, so any number of such calls becomes one extra write.
     */
    private val dirty = mutableSetOf<Long>()
    /**
     * One saved scan. keeps holds fingerprint keys of files chosen to keep; lastRunAt and
     * completedAt are stored inside the state JSON, not in their own columns.
     */
    data class Record(val id: Long, val label: String, val trees: List<Uri>, val hadItems: Boolean, val parent: Long?, val diagnostic: String, val state: DuplicateFinderViewModel.State, val keeps: Set<String> = emptySet(), val inventory: List<MediaItemObj> = emptyList(), val reviewed: Boolean = false, val lastRunAt: Long = 0, val completedAt: Long = 0)

    /**
     * Schema version 2. Foreign keys are switched on in onConfigure for every connection, which
     * the ON DELETE CASCADE from files to scans depends on; write-ahead logging lets readers run
     * beside a writer.
     */
    private class Store(context: Context) : SQLiteOpenHelper(context, "duplicate-history.db", null, 2) {
        init { setWriteAheadLoggingEnabled(true) }
        override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }
        override fun onCreate(db: SQLiteDatabase) {
            // trees holds a JSON array of URI strings, and state holds the counters written by
            // stateJson.
            db.execSQL("CREATE TABLE scans(id INTEGER PRIMARY KEY,label TEXT NOT NULL,trees TEXT NOT NULL,had_items INTEGER NOT NULL,parent_id INTEGER,diagnostic TEXT NOT NULL,state TEXT NOT NULL,reviewed INTEGER NOT NULL)")
            // n is the row's position within its scan and keeps inventory order. print, group_id
            // and group_pos are null for files in no group. uri holds the fingerprint cache key,
            // not the raw URI.
            db.execSQL("CREATE TABLE files(scan_id INTEGER NOT NULL,n INTEGER NOT NULL,uri TEXT NOT NULL,media_id INTEGER,media TEXT NOT NULL,print TEXT,group_id INTEGER,group_pos INTEGER,keep INTEGER NOT NULL,PRIMARY KEY(scan_id,n),FOREIGN KEY(scan_id) REFERENCES scans(id) ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX files_uri ON files(uri)")
            db.execSQL("CREATE INDEX files_media_id ON files(media_id)")
            // The composite primary key lets INSERT OR IGNORE in remove store each pair only once.
            db.execSQL("CREATE TABLE dismissed(parent_diagnostic TEXT NOT NULL,label TEXT NOT NULL,PRIMARY KEY(parent_diagnostic,label))")
        }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, next: Int) {
            // Going from version 1 adds media_id and fills it from the "id" field of each row's
            // media JSON, so removeMedia can match rows by id; the index is built after the fill.
            if (old < 2) {
                db.execSQL("ALTER TABLE files ADD COLUMN media_id INTEGER")
                db.rawQuery("SELECT scan_id,n,media FROM files", null).use { cursor -> while (cursor.moveToNext()) db.execSQL("UPDATE files SET media_id=? WHERE scan_id=? AND n=?", arrayOf(JSONObject(cursor.getString(2)).getLong("id"), cursor.getLong(0), cursor.getLong(1))) }
                db.execSQL("CREATE INDEX files_media_id ON files(media_id)")
            }
        }
    }

    /**
     * Hands out the same shared writable connection for backup code.
     */
    internal fun backupDatabase(context: Context): SQLiteDatabase = writableDatabase(context)
    /**
     * The second null check inside the lock stops two racing threads from each creating a helper;
     * the application context keeps the helper from holding a shorter-lived context.
     */
    private fun writableDatabase(context: Context): SQLiteDatabase =
        (helper ?: synchronized(this) { helper ?: Store(context.applicationContext).also { helper = it } }).writableDatabase
    /**
     * Always posts, so the work runs later even when the caller is already on the main thread.
     */
    private fun main(work: () -> Unit) = Handler(Looper.getMainLooper()).post { work() }

    /**
     * Only counters and options are stored here; the groups themselves live in the files table.
     * The prefix that load adds is stripped so messages don't pile up prefixes across load and
     * save cycles. likelyCopies is the sum of size minus one per group: groups of 3 and 2 give 2 +
     * 1 = 3.
     */
    private fun stateJson(s: DuplicateFinderViewModel.State): JSONObject = JSONObject()
        .put("options", s.options.encode())
        .put("message", s.message.removePrefix("Saved results · Scan again refreshes files\n"))
        .put("completed", s.completed).put("matches", s.groups.size)
        .put("likelyCopies", s.groups.sumOf { group -> (group.size - 1).coerceAtLeast(0) })
        .put("scanned", s.scanned).put("total", s.scanTotal).put("cached", s.cacheHits)
        .put("batches", s.batchesDone).put("batchTotal", s.batchesTotal)
        .put("deleteTotal", s.deleteTotal).put("deleted", s.deleted).put("failed", s.deleteFailed)

    /**
     * Turns stateJson output back into a State. Missing keys fall back to 0, false or an empty
     * string, options falls back to decode(7), and the groups are passed in separately.
     */
    private fun state(j: JSONObject, groups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()) = DuplicateFinderViewModel.State(
        message = j.optString("message"), options = DuplicateScanOptions.decode(j.optInt("options", 7)),
        completed = j.optBoolean("completed"), groups = groups, matchCount = j.optInt("matches"),
        scanned = j.optInt("scanned"), scanTotal = j.optInt("total"),
        cacheHits = j.optInt("cached"), batchesDone = j.optInt("batches"),
        batchesTotal = j.optInt("batchTotal"), deleteTotal = j.optInt("deleteTotal"),
        deleted = j.optInt("deleted"), deleteFailed = j.optInt("failed"), likelyCopies = j.optInt("likelyCopies"))

    /**
     * COALESCE gives 0 on an empty table. This runs on the caller's thread, not on the executor.
     */
    fun maxId(context: Context): Long = writableDatabase(context).rawQuery("SELECT COALESCE(MAX(id),0) FROM scans", null).use { it.moveToFirst(); it.getLong(0) }
    /**
     * Records come back in id order with empty groups, keeps and inventory. When the state JSON
     * lacks likelyCopies but has matches, the value is counted from grouped file rows: 5 rows in 2
     * groups give 3. It is filled in for the returned record only.
     */
    fun summaries(context: Context): List<Record> = buildList {
        writableDatabase(context).rawQuery("SELECT id,label,trees,had_items,parent_id,diagnostic,state,reviewed FROM scans ORDER BY id", null).use { c ->
            while (c.moveToNext()) {
                val data = JSONObject(c.getString(6))
                if (!data.has("likelyCopies") && data.optInt("matches") > 0) {
                    writableDatabase(context).rawQuery("SELECT COUNT(*) - COUNT(DISTINCT group_id) FROM files WHERE scan_id=? AND group_id IS NOT NULL", arrayOf(c.getLong(0).toString())).use { stats ->
                        if (stats.moveToFirst()) data.put("likelyCopies", stats.getInt(0))
                    }
                }
                // trees is decoded from the JSON array written by save.
                val ja = JSONArray(c.getString(2))
                // lastRunAt and completedAt are read from the state JSON and are 0 when absent.
                add(Record(c.getLong(0), c.getString(1), List(ja.length()) { Uri.parse(ja.getString(it)) }, c.getInt(3) != 0, if (c.isNull(4)) null else c.getLong(4), c.getString(5), state(data), reviewed = c.getInt(7) != 0, lastRunAt = JSONObject(c.getString(6)).optLong("lastRunAt"), completedAt = JSONObject(c.getString(6)).optLong("completedAt")))
            }
        }
    }

    /**
     * Read on the caller's thread; the set holds each stored pair once.
     */
    fun dismissed(context: Context): Set<Pair<String, String>> = buildSet {
        writableDatabase(context).rawQuery("SELECT parent_diagnostic,label FROM dismissed", null).use { while (it.moveToNext()) add(it.getString(0) to it.getString(1)) }
    }

    /**
     * The observer runs on every state change and saves only when the request is finished, its
     * history is loaded, it isn't being removed, no earlier write failed, and the model is neither
     * running nor busy.
     */
    fun attach(application: Application, r: DuplicateScanSession.Request) {
        val observer = Observer<DuplicateFinderViewModel.State> { s ->
            if (r.finished && r.historyLoaded && !r.removing && !r.historyWriteFailed && !s.running && !s.busy) save(application, r)
        }
        // observeForever has no lifecycle owner, so the observer stays registered until it is
        // removed with this reference.
        r.historyObserver = observer
        r.model.state.observeForever(observer)
    }

    fun save(application: Application, r: DuplicateScanSession.Request) {
        // A request whose history isn't loaded would overwrite its saved rows with an empty state,
        // so nothing is written until load has finished.
        if (!r.historyLoaded || r.removing || r.historyWriteFailed) return
        val value = r.model.state.value ?: return
        // A failed add means a write for this id is already pending; marking it dirty makes that
        // write's completion save again with fresh state.
        if (!saving.add(r.id)) { dirty += r.id; return }
        // Snapshot the request on the main thread; the write below runs on the executor.
        val groupsSnapshot = value.groups
        val keepsSnapshot = r.model.keeps.toSet()
        // Request items win when set; otherwise the model's scanned media becomes the inventory.
        val inventorySnapshot = r.items ?: r.model.scannedMedia
        val record = Record(r.id, r.label, r.trees, r.hadItems, r.parentId, r.model.diagnosticId, value.copy(groups = groupsSnapshot, options = r.model.scanOptions), keepsSnapshot, inventorySnapshot, r.reviewed, r.lastRunAt, r.completedAt)
        executor.execute {
            val result = runCatching {
                val db = writableDatabase(application)
                db.beginTransaction()
                try {
                    // Media the model has since removed are filtered out on the worker thread,
                    // just before writing.
                    val liveGroups = record.state.groups.map { group -> group.filterNot { r.model.wasRemoved(it.media.id) } }
                    // Each group is split by the kind worked out from name, MIME type and media
                    // type, the same split load applies.
                    val groups = DuplicateMediaKind.split(liveGroups) { DuplicateMediaKind.kind(it.media.nameRaw, it.media.mimeType, it.media.mediaType) }
                    // CONFLICT_REPLACE overwrites any scans row that has the same request id.
                    db.insertWithOnConflict("scans", null, ContentValues().apply {
                        put("id", record.id); put("label", record.label)
                        put("trees", JSONArray(record.trees.map(Uri::toString)).toString())
                        put("had_items", if (record.hadItems) 1 else 0)
                        if (record.parent == null) putNull("parent_id") else put("parent_id", record.parent)
                        put("diagnostic", record.diagnostic)
                        put("state", stateJson(record.state.copy(groups = groups)).put("lastRunAt", record.lastRunAt).put("completedAt", record.completedAt).toString())
                        put("reviewed", if (record.reviewed) 1 else 0)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                    // Maps a URI string to its entry, group index and position; a URI found in two
                    // groups keeps its last placement.
                    val grouped = mutableMapOf<String, Triple<DuplicateFinderViewModel.Entry, Int, Int>>()
                    groups.forEachIndexed { gi, group -> group.forEachIndexed { ei, entry -> grouped[entry.media.uri.toString()] = Triple(entry, gi, ei) } }
                    // Inventory comes first, then grouped media missing from it, and distinctBy
                    // keeps the first copy. Inventory [a,b] with group media [b,c] yields a,b,c
                    // stored as n 0,1,2.
                    val filesToSave = (record.inventory.asSequence() + grouped.values.asSequence().map { it.first.media })
                        .filterNot { r.model.wasRemoved(it.id) }.distinctBy { it.uri.toString() }
                    db.compileStatement("INSERT INTO files(scan_id,n,uri,media,print,group_id,group_pos,keep,media_id) VALUES(?,?,?,?,?,?,?,?,?)").use { statement ->
                        filesToSave.forEachIndexed { i, media ->
                            val entry = grouped[media.uri.toString()]
                            // The compiled statement is reused for every row, so old bindings are
                            // cleared first.
                            statement.clearBindings()
                            statement.bindLong(1, record.id); statement.bindLong(2, i.toLong())
                            // The cache key is stored, and remove later matches it against the
                            // fingerprint cache.
                            statement.bindString(3, DuplicateFingerprintCache.get(application).key(media.uri))
                            // The grouped entry's media is preferred over the inventory copy when
                            // the file is in a group.
                            statement.bindString(4, DuplicateScanCheckpoint.media(entry?.first?.media ?: media).toString())
                            if (entry == null) { statement.bindNull(5); statement.bindNull(6); statement.bindNull(7) } else {
                                statement.bindString(5, DuplicateFingerprintCache.encode(entry.first.fingerprint).toString())
                                statement.bindLong(6, entry.second.toLong()); statement.bindLong(7, entry.third.toLong())
                            }
                            // Rows outside any group pass a null key, which a set of strings never
                            // contains, so they get keep 0.
                            statement.bindLong(8, if (record.keeps.contains(entry?.first?.fingerprint?.key)) 1 else 0)
                            statement.bindLong(9, media.id)
                            statement.executeInsert()
                        }
                    }
                    // If any insert throws, endTransaction rolls back the scans row and every file
                    // row together.
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
                DuplicateDiagnostics.mark(application, record.diagnostic, "history.saved", "request=${record.id} files=${record.inventory.size} groups=${record.state.groups.size}")
                // Clears the in-flight mark first, so the repeat save below can claim it again.
                main {
                    saving.remove(r.id)
                    r.historyPersisted = true
                    r.historyWriteFailed = false
                    if (dirty.remove(r.id)) save(application, r)
                    DuplicateScanSession.trimLoadedHistory()
                    DuplicateScanSession.historyStatusChanged()
                }
            }
            // Clearing dirty as well stops a repeat save; historyWriteFailed then blocks both
            // attach and save, and the old message is kept before the error text replaces it.
            result.onFailure { error ->
                DuplicateDiagnostics.mark(application, record.diagnostic, "history.save.error", null, error)
                main {
                    saving.remove(r.id)
                    dirty.remove(r.id)
                    if (!r.removing) {
                        r.historyWriteFailed = true
                        r.historyOriginalMessage = r.model.state.value?.message
                        r.model.state.value = r.model.state.value!!.copy(message = "Could not save history. Keep the app open, free storage, then Retry save.")
                        DuplicateScanSession.historyStatusChanged()
                    }
                }
            }
        }
    }

    fun load(application: Application, r: DuplicateScanSession.Request) {
        // Only one load runs per request, and none after a failure, during removal, or before the
        // scan has finished.
        if (r.historyLoaded || r.historyLoading || r.historyReadFailed || r.removing || !r.finished) return
        // A later load bumps the generation, so this result is dropped if another load starts or
        // the diagnostic id changes first.
        val generation = ++r.historyLoadGeneration
        val diagId = r.model.diagnosticId
        val startNs = SystemClock.elapsedRealtime()
        DuplicateDiagnostics.mark(application, r.model.diagnosticId, "history.load.start", "request=${r.id}")
        r.historyLoading = true
        r.model.state.value = r.model.state.value!!.copy(message = "Loading saved scan…")
        // Filled on the worker thread and read in the main block posted after the work is done.
        val invalidated = mutableSetOf<Long>()
        var restoredFiles = false
        executor.execute {
            val result = runCatching {
                val removedOrigins = application.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
                // first throws when no row has this id, which sends the load down the failure
                // path.
                val record = summaries(application).first { it.id == r.id }
                val inventory = mutableListOf<MediaItemObj>()
                // A sorted map keeps groups in group_id order; positions are stored beside entries
                // and sorted later.
                val grouped = sortedMapOf<Int, MutableList<Pair<Int, DuplicateFinderViewModel.Entry>>>()
                val keeps = linkedSetOf<String>()
                writableDatabase(application).rawQuery("SELECT media,print,group_id,group_pos,keep FROM files WHERE scan_id=? ORDER BY n", arrayOf(r.id.toString())).use { c ->
                    while (c.moveToNext()) {
                        val media = DuplicateScanCheckpoint.media(JSONObject(c.getString(0)))
                        // Rebuilds the file's absolute path from its folder and raw name, falling
                        // back to name, to compare with the recorded origin.
                        val current = File(media.folderPath ?: "", media.nameRaw ?: media.name).absolutePath
                        // Files moved to the Recycle Bin from this exact path are dropped from the saved inventory.
                        if (removedOrigins.getString(media.uri.toString(), null) == current && !RecycleBinUtil.isRecycleBinMedia(media)) { invalidated += media.id; restoredFiles = true; continue }
                        inventory += media
                        if (!c.isNull(1)) {
                            val entry = DuplicateFinderViewModel.Entry(media, DuplicateFingerprintCache.decode(JSONObject(c.getString(1))))
                            grouped.getOrPut(c.getInt(2)) { mutableListOf() }.add(c.getInt(3) to entry)
                            if (c.getInt(4) != 0) keeps += entry.fingerprint.key
                        }
                    }
                }
                // Entries are ordered by group_pos, and groups left with fewer than two files are
                // dropped.
                record.copy(state = record.state.copy(groups = grouped.values.map { it.sortedBy(Pair<Int, DuplicateFinderViewModel.Entry>::first).map(Pair<Int, DuplicateFinderViewModel.Entry>::second) }.filter { it.size > 1 }), keeps = keeps, inventory = inventory)
            }
            main {
                // Stale results are thrown away before any flag or state is touched.
                if (r.historyLoadGeneration != generation || r.model.diagnosticId != diagId) return@main
                r.historyLoading = false
                if (!r.finished || r.removing) return@main
                result.getOrNull()?.let { record -> if (!r.removing) {
                    /**
                     * Dropped files are forgotten by the model before the inventory is replaced.
                     */
                    invalidated.forEach(r.model::forgetMedia)
                    r.model.scannedMedia = record.inventory
                    /**
                     * items is restored only for scans that were started with items.
                     */
                    r.items = if (record.hadItems) record.inventory else null
                    r.model.keeps.clear(); r.model.keeps += record.keeps
                    /**
                     * The prefix added here is stripped by stateJson on the next save. Groups are
                     * filtered for removed media and split again by kind.
                     */
                    r.model.state.value = record.state.copy(message = "Saved results · Scan again refreshes files\n${record.state.message}", groups = DuplicateMediaKind.split(record.state.groups.map { group -> group.filterNot { r.model.wasRemoved(it.media.id) } }) { DuplicateMediaKind.kind(it.media.nameRaw, it.media.mimeType, it.media.mediaType) })
                    r.historyLoaded = true
                    r.historyReadFailed = false
                    /**
                     * Counts are recalculated from the live groups: groups of 4 and 2 give
                     * matchCount 2 and likelyCopies 4.
                     */
                    r.model.state.value = r.model.state.value!!.copy(matchCount = r.model.state.value!!.groups.size, likelyCopies = r.model.state.value!!.groups.sumOf { it.size - 1 })
                    /**
                     * A group with no kept file gets its first entry's key, so every group keeps
                     * at least one file.
                     */
                    r.model.state.value!!.groups.forEach { group -> if (group.none { it.fingerprint.key in r.model.keeps }) r.model.keeps += group.first().fingerprint.key }
                    /**
                     * Writes back when files were dropped or the groups changed, so the stored
                     * rows match what is shown.
                     */
                    if (restoredFiles || r.model.state.value!!.groups != record.state.groups) save(application, r)
                    DuplicateDiagnostics.mark(application, r.model.diagnosticId, "history.load.complete", "files=${record.inventory.size} groups=${record.state.groups.size} elapsedMs=${SystemClock.elapsedRealtime() - startNs}")
                    DuplicateScanSession.trimLoadedHistory()
                } }
                // Sets historyReadFailed, which stops load from running again until that flag is
                // cleared.
                result.onFailure {
                    r.historyReadFailed = true
                    r.model.state.value = r.model.state.value!!.copy(message = "Could not load saved scan. Try again.")
                    DuplicateDiagnostics.mark(application, r.model.diagnosticId, "history.load.error", null, it)
                }
            }
        }
    }

    /**
     * Loaded requests give their in-memory groups and keeps, read on the caller's thread; the rest
     * are read from grouped file rows on the worker thread.
     */
    fun partialResults(application: Application, requests: List<DuplicateScanSession.Request>, callback: (Result<Pair<List<List<DuplicateFinderViewModel.Entry>>, Set<String>>>) -> Unit) {
        val wanted = requests.map { r -> Triple(r.id, if (r.historyLoaded) r.model.state.value?.groups else null, if (r.historyLoaded) r.model.keeps.toSet() else emptySet()) }
        executor.execute {
            val result = runCatching {
                val groups = mutableListOf<List<DuplicateFinderViewModel.Entry>>()
                val keeps = mutableSetOf<String>()
                wanted.forEach { (id, loaded, requestKeeps) ->
                    if (loaded != null) { groups += loaded; keeps += requestKeeps } else {
                        val byGroup = mutableMapOf<Int, MutableList<DuplicateFinderViewModel.Entry>>()
                        // Rows come in group_id, group_pos order, and the insertion-ordered map
                        // keeps that order.
                        writableDatabase(application).rawQuery("SELECT media,print,group_id,keep FROM files WHERE scan_id=? AND group_id IS NOT NULL ORDER BY group_id,group_pos", arrayOf(id.toString())).use { cursor ->
                            while (cursor.moveToNext()) {
                                val entry = DuplicateFinderViewModel.Entry(DuplicateScanCheckpoint.media(JSONObject(cursor.getString(0))), DuplicateFingerprintCache.decode(JSONObject(cursor.getString(1))))
                                byGroup.getOrPut(cursor.getInt(2)) { mutableListOf() }.add(entry)
                                if (cursor.getInt(3) != 0) keeps += entry.fingerprint.key
                            }
                        }
                        // Single-file groups are left out.
                        groups += byGroup.values.filter { it.size > 1 }
                    }
                }
                groups.toList() to keeps.toSet()
            }
            main {
                callback(result.map { (groups, keeps) ->
                    val liveGroups = groups.map { group -> group.filter { entry -> requests.none { r -> r.model.wasRemoved(entry.media.id) } } }.filter { it.size > 1 }
                    liveGroups to keeps
                })
            }
        }
    }

    /**
     * Deletes file rows by media id and reports, for each affected scan, how many groups remain.
     */
    fun removeMedia(application: Application, ids: Set<Long>, callback: (Map<Long, Int>) -> Unit) {
        executor.execute {
            val matches = mutableMapOf<Long, Int>()
            val result = runCatching {
                val db = writableDatabase(application)
                db.beginTransaction()
                try {
                    // Chunks of 400 keep each IN list below SQLite's limit on bound parameters.
                    ids.toList().chunked(400).forEach { chunk ->
                        val args = chunk.map(Long::toString).toTypedArray()
                        val where = "media_id IN (${chunk.joinToString(",") { "?" }})"
                        // Affected scans are collected before the delete, because afterwards their
                        // rows are gone.
                        db.rawQuery("SELECT DISTINCT scan_id FROM files WHERE $where", args).use { c -> while (c.moveToNext()) matches[c.getLong(0)] = 0 }
                        db.delete("files", where, args)
                    }
                    for (id in matches.keys.toList()) {
                        // Ungroup groups left with fewer than two files.
                        db.execSQL("UPDATE files SET group_id=NULL,group_pos=NULL,print=NULL,keep=0 WHERE scan_id=? AND group_id IN (SELECT group_id FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING COUNT(*)<2)", arrayOf(id, id))
                        // Groups without any kept file keep their first file.
                        db.execSQL("UPDATE files SET keep=1 WHERE scan_id=? AND n IN (SELECT MIN(n) FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING MAX(keep)=0)", arrayOf(id, id))
                        // COUNT(DISTINCT) ignores nulls, so ungrouped rows add nothing to the
                        // group count.
                        val remaining = db.rawQuery("SELECT COUNT(DISTINCT group_id) FROM files WHERE scan_id=?", arrayOf(id.toString())).use { c -> c.moveToFirst(); c.getInt(0) }
                        matches[id] = remaining
                        // Grouped rows minus groups: 5 rows in 2 groups give 3 likely copies.
                        val copies = db.rawQuery("SELECT COUNT(*) - COUNT(DISTINCT group_id) FROM files WHERE scan_id=? AND group_id IS NOT NULL", arrayOf(id.toString())).use { c -> c.moveToFirst(); c.getInt(0) }
                        // matches and likelyCopies are updated in the stored state JSON, so
                        // summaries show the pruned counts.
                        db.rawQuery("SELECT state FROM scans WHERE id=?", arrayOf(id.toString())).use { c ->
                            if (c.moveToFirst()) db.execSQL("UPDATE scans SET state=? WHERE id=?", arrayOf<Any>(JSONObject(c.getString(0)).put("matches", remaining).put("likelyCopies", copies).toString(), id))
                        }
                    }
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
            }
            // The callback below runs either way, with whatever matches were collected.
            result.onFailure { DuplicateDiagnostics.mark(application, "history", "history.prune.error", null, it) }
            main { callback(matches) }
        }
    }

    /**
     * Candidates from the checkpoint file win; without them, the saved inventory is read back in n
     * order.
     */
    fun rerunInventory(application: Application, r: DuplicateScanSession.Request, callback: (Result<List<MediaItemObj>>) -> Unit) {
        executor.execute {
            val result = runCatching {
                DuplicateScanCheckpoint.load(r.model.checkpointFile)?.candidates ?: buildList {
                    writableDatabase(application).rawQuery("SELECT media FROM files WHERE scan_id=? ORDER BY n", arrayOf(r.id.toString())).use { c -> while (c.moveToNext()) add(DuplicateScanCheckpoint.media(JSONObject(c.getString(0)))) }
                }
            }
            main { callback(result) }
        }
    }

    /**
     * Queued after any pending save; errors are swallowed.
     */
    fun reviewed(application: Application, id: Long) = executor.execute { runCatching { writableDatabase(application).execSQL("UPDATE scans SET reviewed=1 WHERE id=?", arrayOf(id)) } }
    /**
     * Each id is updated in its own statement; errors are swallowed.
     */
    fun reparent(application: Application, ids: List<Long>, parent: Long) = executor.execute { runCatching { ids.forEach { writableDatabase(application).execSQL("UPDATE scans SET parent_id=? WHERE id=?", arrayOf(parent, it)) } } }

    /**
     * Deletes scans and records an optional dismissed pair, then removes fingerprint cache entries
     * that no remaining scan and no protected key still uses.
     */
    fun remove(application: Application, ids: Set<Long>, protect: Set<String>, tombstone: Pair<String, String>?, callback: (Throwable?) -> Unit) {
        executor.execute {
            val error = runCatching {
                val db = writableDatabase(application)
                val doomed = mutableSetOf<String>()
                // Keys are read before the delete, because the cascade removes these rows.
                ids.forEach { id -> db.rawQuery("SELECT uri FROM files WHERE scan_id=?", arrayOf(id.toString())).use { while (it.moveToNext()) doomed += it.getString(0) } }
                db.beginTransaction()
                try {
                    ids.forEach { db.delete("scans", "id=?", arrayOf(it.toString())) }
                    // The tombstone is added in the same transaction as the deletes.
                    tombstone?.let { db.execSQL("INSERT OR IGNORE INTO dismissed(parent_diagnostic,label) VALUES(?,?)", arrayOf(it.first, it.second)) }
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
                // Protected keys are always kept, whether or not any remaining row names them.
                val survivors = protect.toMutableSet()
                // URIs that are protected or still referenced by other scans stay in the fingerprint cache.
                doomed.toList().chunked(400).forEach { chunk ->
                    db.rawQuery("SELECT DISTINCT uri FROM files WHERE uri IN (${chunk.joinToString(",") { "?" }})", chunk.toTypedArray()).use { cursor ->
                        while (cursor.moveToNext()) survivors += cursor.getString(0)
                    }
                }
                // Only keys that are neither protected nor named by any remaining file row are
                // invalidated.
                DuplicateFingerprintCache.get(application).invalidateUris(doomed - survivors)
                DuplicateDiagnostics.mark(application, "history", "history.deleted", "scans=${ids.size} fingerprints=${(doomed - survivors).size} shared=${doomed.intersect(survivors).size}")
            }.exceptionOrNull()
            main { callback(error) }
        }
    }

    /** Deletes the given scans; their file rows go with them through the foreign key cascade. */
    fun discardRestartBatches(application: Application, ids: Set<Long>, callback: (Throwable?) -> Unit) {
        executor.execute {
            val error = runCatching {
                val db = writableDatabase(application)
                db.beginTransaction()
                // All ids are deleted in one transaction, so either every scan goes or none does.
                try { ids.forEach { db.delete("scans", "id=?", arrayOf(it.toString())) }; db.setTransactionSuccessful() }
                finally { db.endTransaction() }
            }.exceptionOrNull()
            main { callback(error) }
        }
    }

    /**
     * True while a write is queued or running, or a repeat write is still pending.
     */
    fun isSaving(id: Long) = id in saving || id in dirty
    /**
     * The task waits behind every earlier executor task, so the callback reaches the main thread
     * only after the writes queued before it have finished.
     */
    fun awaitWrites(callback: () -> Unit) = executor.execute { main(callback) }
}
