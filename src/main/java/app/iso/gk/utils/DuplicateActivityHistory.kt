/*
 * Keeps a local SQLite log of duplicate-finder actions (deletions, finished or stopped scans,
 * activity messages) and reads it back for display. All inserts, queries and clears run on one
 * single-thread executor, so they run in the order they were queued. Read results are posted back
 * to the main thread as a Result. Each successful insert bumps the changes counter on the main
 * thread, which observers can use as a cue to call list again.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object DuplicateActivityHistory {

    data class Event(val id: Long, val time: Long, val title: String, val summary: String, val details: String)

    /**
     * Only ever incremented, by one per stored event, so its value is just a change signal; clear
     * does not touch it.
     */
    val changes = MutableLiveData(0L)
    /**
     * One thread means a list queued after a record always sees that record.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private class Store(ctx: Context) : SQLiteOpenHelper(ctx, "duplicate-activity-history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER NOT NULL,title TEXT NOT NULL,summary TEXT NOT NULL,details TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    @Volatile
    private var store: Store? = null

    /**
     * Double-checked locking on the volatile field builds the helper at most once; using the
     * application context keeps no Activity alive.
     */
    private fun db(ctx: Context): SQLiteDatabase =
        (store ?: synchronized(this) { store ?: Store(ctx.applicationContext).also { store = it } }).writableDatabase

    internal fun backupDatabase(context: Context): SQLiteDatabase = db(context)

    /**
     * The timestamp is taken on the calling thread, so events sort by when they were reported, not
     * when the worker wrote them.
     */
    fun record(ctx: Context, title: String, summary: String, details: String = "") {
        val time = System.currentTimeMillis()
        val app = ctx.applicationContext
        worker.execute { insert(app, time, title, summary, details) }
    }

    /**
     * Errors are logged and swallowed, and the counter is bumped only after insertOrThrow
     * succeeds.
     */
    private fun insert(ctx: Context, time: Long, title: String, summary: String, details: String) {
        runCatching {
            db(ctx).insertOrThrow("events", null, ContentValues().apply {
                put("time", time)
                put("title", title)
                put("summary", summary)
                put("details", details)
            })
            // LiveData.value may only be set on the main thread, hence the post from the worker.
            main.post { changes.value = (changes.value ?: 0L) + 1L }
        }.onFailure { Log.e("DuplicateHistory", "Could not record activity", it) }
    }

    /**
     * Missing fields fall back: nameRaw then name, folderPath then folderName then empty, and a
     * null uri becomes an empty string.
     */
    fun media(item: MediaItemObj): JSONObject = JSONObject()
        .put("name", item.nameRaw ?: item.name)
        .put("folder", item.folderPath ?: item.folderName ?: "")
        .put("uri", item.uri?.toString().orEmpty())
        .put("type", item.mediaType)

    fun recordPair(
        ctx: Context,
        label: String,
        keeper: MediaItemObj,
        copy: MediaItemObj,
        permanent: Boolean,
        recycleKey: String = ""
    ) {
        val details = JSONObject()
            .put("kind", "pair")
            .put("scan", label)
            .put("kept", media(keeper))
            .put("deleted", media(copy).put("recycleKey", recycleKey))
            .put("permanent", permanent)
        record(
            ctx,
            if (permanent) "Permanently deleted" else "Moved to Recycle Bin",
            label,
            details.toString()
        )
    }

    fun recordActivity(
        ctx: Context,
        request: DuplicateScanSession.Request,
        title: String,
        message: String,
        queue: List<DuplicateScanSession.Request> = emptyList()
    ) {
        // Request fields and the queue are read on the calling thread before queueing; only the
        // JSON is built on the worker.
        val items = request.items.orEmpty()
        val trees = request.trees
        val id = request.id
        val runId = request.model.diagnosticId
        val requestLabel = request.label
        val queuedWork = queue.map { it.id to it.label }
        val app = ctx.applicationContext
        val time = System.currentTimeMillis()
        worker.execute {
            val details = JSONObject()
                .put("kind", "activity")
                .put("requestId", id)
                .put("runId", runId)
                .put("message", message)
                .put("types", JSONArray(items.map { it.mediaType }.distinct()))
                .put("folders", JSONArray(items.mapNotNull { it.folderPath ?: it.folderName }.distinct() +
                    trees.map { it.toString() }))
                .put("queue", JSONArray(queuedWork.map {
                    JSONObject().put("id", it.first).put("label", it.second)
                }))
            insert(app, time, title, "$requestLabel · $message", details.toString())
        }
    }

    fun recordScan(ctx: Context, request: DuplicateScanSession.Request, state: DuplicateFinderViewModel.State) {
        val app = ctx.applicationContext
        val time = System.currentTimeMillis()
        // When the request carries no explicit items, the model's scanned media supply the types
        // and folders.
        val rows = request.items ?: request.model.scannedMedia
        val trees = request.trees
        val label = request.label
        worker.execute {
            runCatching {
                val groups = JSONArray(state.groups.map { group ->
                    JSONArray(group.map { media(it.media) })
                })
                val details = JSONObject()
                    .put("kind", "scan")
                    .put("requestId", request.id)
                    .put("message", state.message)
                    .put("groups", groups)
                    .put("types", JSONArray(rows.map { it.mediaType }.distinct()))
                    .put("folders", JSONArray(rows.mapNotNull { it.folderPath ?: it.folderName }.distinct() +
                        trees.map { it.toString() }))
                // completed takes precedence over paused, and any other state is logged as
                // stopped.
                val title = if (state.completed) "Scan completed" else if (state.paused) "Scan paused" else "Scan stopped"
                // For example "Photos · 120 scanned · 3 duplicate groups".
                insert(app, time, title, "$label · ${state.scanned} scanned · ${state.groups.size} duplicate groups", details.toString())
            }.onFailure { Log.e("DuplicateHistory", "Could not record scan", it) }
        }
    }

    /**
     * Any exception thrown by work is captured in the Result rather than escaping the worker
     * thread.
     */
    private fun <T> read(ctx: Context, work: (SQLiteDatabase) -> T, done: (Result<T>) -> Unit) {
        val app = ctx.applicationContext
        worker.execute {
            val result = runCatching { work(db(app)) }
            main.post { done(result) }
        }
    }

    fun list(ctx: Context, done: (Result<List<Event>>) -> Unit) = read(ctx, { database ->
        database.rawQuery("SELECT id,time,title,summary,details FROM events ORDER BY time DESC,id DESC", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                Event(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4))
            }.toList()
        }
    }, done)

    fun details(ctx: Context, id: Long, done: (Result<String>) -> Unit) = read(ctx, { database ->
        database.rawQuery("SELECT details FROM events WHERE id=?", arrayOf(id.toString())).use {
            // A row that no longer exists yields this placeholder text as a success, not a
            // failure.
            if (it.moveToFirst()) it.getString(0) else "Record cleared"
        }
    }, done)

    /**
     * A null where clause deletes every row, and the Result holds how many were removed.
     */
    fun clear(ctx: Context, done: (Result<Int>) -> Unit) = read(ctx, { it.delete("events", null, null) }, done)
}
