package app.iso.gk.notes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.SettingsRestoreGate
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/** Suspending access keeps database work off the UI thread and sent note versions ordered. */
class NotesRepository(context: Context, databaseName: String = "notes.db") {
    companion object {
        const val MAX_ATTACHMENTS = 5_000

        /**
         * Double-checked singleton: the volatile read skips the lock once the instance exists, and
         * only the application context is kept, so the instance never holds a shorter-lived
         * context.
         */
        @Volatile
        @Suppress("StaticFieldLeak")
        private var instance: NotesRepository? = null

        fun get(c: Context): NotesRepository =
            instance ?: synchronized(this) { instance ?: NotesRepository(c.applicationContext).also { instance = it } }

        // True while writes are queued or note saves are still pending.
        val hasPendingWrites get() = queuedWrites.get() > 0 || instance?.let {
            // The save queue's own lock guards writing and pending, so both are read together and
            // cannot disagree.
            synchronized(it.pending) { it.writing || it.pending.isNotEmpty() }
        } == true
        /**
         * Raised by io before a write is dispatched and lowered in the finally block after it
         * runs, so a write counts as pending from the moment it is claimed until its block ends,
         * even if the block fails.
         */
        private val queuedWrites = AtomicInteger()

        // Columns that tool snapshots may carry, per table.
        private val TOOL_COLUMNS = mapOf(
            "notes" to listOf("id", "title", "body", "kind", "position", "created", "updated"),
            "attachments" to listOf("note", "id", "uri", "name", "mime", "kind", "path"),
            "todo_items" to listOf("note", "id", "text", "done", "position", "attachment_note"),
            "todo_reminders" to listOf("note", "due"),
            "recordings" to listOf("id", "name", "path", "duration", "created"),
        )
    }
    /**
     * A later save for the same note replaces note in place, so every caller waiting on result
     * sees the outcome of the newest version only.
     */
    private data class Pending(var note: Note,
                               val result: CompletableDeferred<Result<Unit>> = CompletableDeferred())
    /**
     * Used only by deleteRecording to limit which files it may remove.
     */
    private val recordingsDirectory = File(context.applicationContext.filesDir, "notes-recordings")
    /**
     * Set by the thread factory when the single worker starts; io compares against it to detect
     * calls that are already on the worker.
     */
    @Volatile
    private var writerThread: Thread? = null
    /**
     * A single daemon thread serialises every query, write and save drain, so database calls never
     * overlap.
     */
    private val executor = Executors.newSingleThreadExecutor { worker ->
        Thread(worker, "obvoto-notes").apply { isDaemon = true }.also { writerThread = it }
    }
    private val helper = NotesDatabaseHelper(databaseName, context.applicationContext)
    /**
     * Keyed by profile and note id. Insertion order makes the drain handle notes
     * first-queued-first, and each note holds at most one entry.
     */
    private val pending = linkedMapOf<Pair<String, String>, Pending>()
    /**
     * Guarded by the pending lock. It is true from the moment a drain is scheduled until that
     * drain finds the map empty.
     */
    private var writing = false

    /**
     * Moves block onto the worker and resumes the coroutine with its value or its exception. The
     * caller's BackupReadOnly.ownsOperation value is read here, on the calling thread, and handed
     * to onWorker, because the worker thread cannot read it itself.
     */
    private suspend fun <T> io(write: Boolean, block: () -> T): T {
        val caller = BackupReadOnly.ownsOperation
        val ownedBlock = {
            try {
                BackupReadOnly.onWorker(caller) {
                    if (write) BackupReadOnly.requireWritable()
                    block()
                }
            } finally {
                if (write) queuedWrites.decrementAndGet()
            }
        }
        // Claim under the settings lock.
        if (write) synchronized(SettingsRestoreGate) {
            // If this check throws, the counter is never raised, so the finally block in
            // ownedBlock cannot lower it without a matching increment.
            BackupReadOnly.requireWritable()
            queuedWrites.incrementAndGet()
        }
        // Calls made from inside a block already on the worker, such as those in toolSyncSession,
        // must run directly. Queuing them on the single thread would wait on the thread that is
        // running them.
        return if (Thread.currentThread() === writerThread) ownedBlock()
        else suspendCancellableCoroutine { continuation ->
            executor.execute { continuation.resumeWith(runCatching(ownedBlock)) }
        }
    }

    /**
     * Holds the worker for the whole session. The io calls made inside block run inline, so no
     * other database work can interleave until block returns. It counts as a read, so the session
     * itself does not raise queuedWrites.
     */
    suspend fun <T> toolSyncSession(block: suspend () -> T): T =
        io(false) { runBlocking { block() } }

    /**
     * The query is trimmed and lowercased to match the lowercase search columns. A note matches on
     * its own text, on an attachment name or on a task text. The third column is a summary: for a
     * list with 2 of 5 tasks done it is "2 / 5 completed"; for a blank body it is the first
     * attachment name or an empty string; otherwise it is the first 180 characters of the body.
     * Lists sort by their manual position, then newest update, then id.
     */
    suspend fun list(profile: String, query: String = "", kind: String = "note"): List<NoteSummary> =
        io(false) {
        helper.readableDatabase.rawQuery(
            "SELECT n.id,n.title,CASE WHEN n.kind='todo' THEN (SELECT count(*) FROM todo_items t WHERE t.profile=n.profile AND t.note=n.id AND t.done=1) || ' / ' || (SELECT count(*) FROM todo_items t WHERE t.profile=n.profile AND t.note=n.id) || ' completed' WHEN trim(n.body)='' THEN COALESCE((SELECT a.name FROM attachments a WHERE a.profile=n.profile AND a.note=n.id LIMIT 1),'') ELSE substr(n.body,1,180) END,n.updated FROM notes n WHERE n.profile=? AND n.kind=? AND (instr(n.search,?)>0 OR EXISTS(SELECT 1 FROM attachments a WHERE a.profile=n.profile AND a.note=n.id AND instr(a.search,?)>0) OR EXISTS(SELECT 1 FROM todo_items t WHERE t.profile=n.profile AND t.note=n.id AND instr(t.search,?)>0)) ORDER BY CASE WHEN n.kind='todo' THEN n.position ELSE 0 END,n.updated DESC,n.id",
            arrayOf(profile, kind, query.trim().lowercase(), query.trim().lowercase(), query.trim().lowercase())
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(NoteSummary(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)))
            }
        }
    }

    /**
     * Returns null when no note with this profile and id exists.
     */
    suspend fun get(profile: String, id: String): Note? = io(false) {
        helper.readableDatabase.rawQuery(
            "SELECT title,body,created,updated,kind FROM notes WHERE profile=? AND id=?",
            arrayOf(profile, id)
        ).use { c ->
            if (c.moveToFirst()) Note(
                id,
                profile,
                c.getString(0),
                c.getString(1),
                c.getLong(2),
                c.getLong(3),
                c.getString(4)
            ) else null
        }
    }

    /**
     * A new note starts with an empty title and body and gets the next position among notes of the
     * same profile and kind. For example, existing positions 0 to 3 give 4.
     */
    suspend fun create(profile: String, kind: String = "note"): Note = io(true) {
        require(profile.isNotBlank())
        require(kind in setOf("note", "todo"))
        val now = System.currentTimeMillis()
        val note = Note(UUID.randomUUID().toString(), profile, "", "", now, now, kind)
        check(helper.writableDatabase.insertOrThrow("notes", null, note.values().apply {
            put(
                "profile",
                profile
            )
            put("id", note.id)
            put("created", now)
            put("position", nextPosition(helper.writableDatabase, "notes", "profile=? AND kind=?", arrayOf(profile, kind)))
        }) != -1L)
        note
    }

    /**
     * Holds only the columns that a text edit changes. Callers that insert a row add profile, id
     * and created themselves. search is the lowercased "title\nbody", the same form that drain and
     * applyToolSnapshot write.
     */
    private fun Note.values() = ContentValues().apply {
        put("kind", kind); put("title", title); put("body", body); put("updated", updated)
        put("search", "$title\n$body".lowercase())
    }

    /**
     * The blocked check and the enqueue both run under the SettingsRestoreGate lock that io also
     * takes when claiming a write, and then under the pending lock. A blocked save gets an
     * already-failed result instead of being queued.
     */
    fun save(note: Note): CompletableDeferred<Result<Unit>> = synchronized(SettingsRestoreGate) {
        synchronized(pending) {
            if (BackupReadOnly.blocked) CompletableDeferred<Result<Unit>>().also {
                it.complete(Result.failure(IllegalStateException("Backup or restore is running; changes are locked")))
            } else {
                val item = pending[note.profile to note.id]?.apply { this.note = note}
                    ?: Pending(note).also { pending[note.profile to note.id] = it }
                // Only one drain is scheduled at a time. Further saves just add or replace entries
                // that the running drain will still pick up.
                if (!writing) {
                    writing = true
                    executor.execute { drain() }
                }
                item.result
            }
        }
    }

    /**
     * Takes one entry under the lock and writes it outside the lock, so new saves can queue during
     * the update. writing is cleared inside the same lock that found the map empty. A concurrent
     * save therefore either lands before that check and gets drained, or sees writing false and
     * schedules a new drain.
     */
    private fun drain() {
        while (true) {
            val item = synchronized(pending) {
                val id = pending.keys.firstOrNull() ?: run { writing = false; return }
                pending.remove(id)!!
            }
            // A failure completes only this entry's result; the loop carries on with the next
            // note.
            item.result.complete(runCatching {
                BackupReadOnly.requireWritable()
                helper.writableDatabase.compileStatement(
                    "UPDATE notes SET title=?,body=?,search=?,updated=MAX(updated,?) WHERE profile=? AND id=?"
                ).use { statement ->
                    statement.bindString(1, item.note.title)
                    statement.bindString(2, item.note.body)
                    statement.bindString(3, "${item.note.title}\n${item.note.body}".lowercase())
                    // updated=MAX(updated,?) never moves the timestamp back. With 2000 stored and
                    // 1500 saved, 2000 stays, while title and body still change.
                    statement.bindLong(4, item.note.updated)
                    statement.bindString(5, item.note.profile)
                    statement.bindString(6, item.note.id)
                    // Zero affected rows means the note no longer exists, and the caller gets this
                    // message as a failure.
                    check(statement.executeUpdateDelete() == 1) {
                        "This note was removed. Your changes are still open."
                    }
                }
            })
        }
    }

    // Shadow notes of the note's tasks are deleted first, then the note itself.
    suspend fun delete(profile: String, id: String) = io(true) {
        // Both deletes share one transaction, so the shadow notes found through the note's task
        // rows and the note itself go away together or not at all.
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.execSQL(
                "DELETE FROM notes WHERE profile=? AND id IN (SELECT attachment_note FROM todo_items WHERE profile=? AND note=?)",
                arrayOf(profile, profile, id)
            )
            db.delete("notes", "profile=? AND id=?", arrayOf(profile, id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * CONFLICT_IGNORE skips a row whose key already exists, so attaching the same item twice
     * leaves one row. The name is lowercased into search for list() filtering.
     */
    private fun insertAttachments(db: SQLiteDatabase, profile: String, note: String, items: List<NoteAttachment>) =
        items.forEach { item ->
        db.insertWithOnConflict("attachments", null, ContentValues().apply {
            put("profile", profile)
            put("note", note)
            put("id", item.id)
            put("uri", item.uri)
            put("name", item.name)
            put("mime", item.mime)
            put("kind", item.kind)
            put("path", item.path)
            put("search", item.name.lowercase())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    suspend fun attach(profile: String, note: String, items: List<NoteAttachment>) = io(true) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // This first check rejects an oversized batch before any query. The count after
            // insertion below enforces the limit per note.
            require(items.size <= NotesRepository.MAX_ATTACHMENTS) {
                "Choose fewer attachments or attach an album"
            }
            val insertable = db.rawQuery(
                "SELECT 1 FROM notes WHERE profile=? AND id=?",
                arrayOf(profile, note)
            ).use { it.moveToFirst() }
            // A note removed before this call leaves nothing to attach to, and the transaction
            // ends without changes.
            check(insertable) { "This note was removed" }
            insertAttachments(db, profile, note, items)
            db.execSQL(
                "UPDATE notes SET updated=MAX(updated,?) WHERE profile=? AND id=?",
                arrayOf<Any>(System.currentTimeMillis(), profile, note)
            )
            val total = db.rawQuery(
                "SELECT count(*) FROM attachments WHERE profile=? AND note=?",
                arrayOf(profile, note)
            ).use { c -> c.moveToFirst(); c.getInt(0) }
            // Throwing here skips setTransactionSuccessful, so the inserts and the timestamp
            // update roll back. For example, 4,990 existing plus 20 new gives 5,010 and nothing is
            // kept. Duplicates skipped by CONFLICT_IGNORE do not add to the count.
            require(total <= NotesRepository.MAX_ATTACHMENTS) {
                "A note can contain up to 5,000 attachments. Attach an album instead."
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    suspend fun createWithAttachments(profile: String, items: List<NoteAttachment>): Note = io(true) {
        // At least one item is needed because the title is built from the items: one item uses its
        // name, and three items give "Note with 3 attachments". The body stays empty, so list()
        // shows the first attachment name as the summary.
        require(items.isNotEmpty() && items.size <= MAX_ATTACHMENTS) {
            "Choose up to 5,000 items, or attach an album instead"
        }
        require(profile.isNotBlank())
        val now = System.currentTimeMillis()
        val note = Note(
            UUID.randomUUID().toString(), profile,
            if (items.size == 1) items.first().name else "Note with ${items.size} attachments",
            "", now, now
        )
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.insertOrThrow("notes", null, note.values().apply {
                put("profile", note.profile)
                put("id", note.id)
                put("created", now)
            })
            insertAttachments(db, profile, note.id, items)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        note
    }

    /**
     * rowid order returns attachments in the order they were inserted.
     */
    suspend fun attachments(profile: String, note: String): List<NoteAttachment> = io(false) {
        helper.readableDatabase.rawQuery(
            "SELECT id,uri,name,mime,kind,path FROM attachments WHERE profile=? AND note=? ORDER BY rowid",
            arrayOf(profile, note)
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(NoteAttachment(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)))
            }
        }
    }

    /**
     * updated is raised even when no attachment row matched id.
     */
    suspend fun detach(profile: String, note: String, id: String) = io(true) {
        helper.writableDatabase.delete("attachments", "profile=? AND note=? AND id=?", arrayOf(profile, note, id))
        helper.writableDatabase.execSQL(
            "UPDATE notes SET updated=MAX(updated,?) WHERE profile=? AND id=?",
            arrayOf<Any>(System.currentTimeMillis(), profile, note)
        )
    }

    /**
     * Newest recordings come first.
     */
    suspend fun recordings(profile: String): List<VoiceRecording> = io(false) {
        helper.readableDatabase.rawQuery(
            "SELECT id,name,path,duration,created FROM recordings WHERE profile=? ORDER BY created DESC",
            arrayOf(profile)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    VoiceRecording(
                        cursor.getString(0), profile, cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3), cursor.getLong(4)
                    )
                )
            }
        }
    }

    /**
     * The recording row is always inserted. It is attached only when a note id is given, that note
     * exists and it has fewer than MAX_ATTACHMENTS attachments. The return value tells the caller
     * whether the attachment was made.
     */
    suspend fun saveRecording(recording: VoiceRecording, note: String? = null): Boolean = io(true) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.insertOrThrow("recordings", null, ContentValues().apply {
                put("profile", recording.profile)
                put("id", recording.id)
                put("name", recording.name)
                put("path", recording.path)
                put("duration", recording.duration)
                put("created", recording.created)
            })
            val attached = note != null && db.rawQuery(
                "SELECT 1 FROM notes WHERE profile=? AND id=?",
                arrayOf(recording.profile, note)
            ).use { it.moveToFirst() } && db.rawQuery(
                "SELECT count(*) FROM attachments WHERE profile=? AND note=?",
                arrayOf(recording.profile, note)
            ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) < MAX_ATTACHMENTS }
            if (attached) insertAttachments(db, recording.profile, note, listOf(recording.attachment()))
            db.setTransactionSuccessful()
            attached
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns quietly when no recording row matches.
     */
    suspend fun deleteRecording(profile: String, id: String): Unit = io(true) {
        val db = helper.writableDatabase
        val path = db.rawQuery(
            "SELECT path FROM recordings WHERE profile=? AND id=?",
            arrayOf(profile, id)
        ).use { if (it.moveToFirst()) it.getString(0) else null } ?: return@io
        val file = File(path)
        // Refuses any stored path whose folder is not the recordings folder after resolving links
        // and relative parts, so only files inside that folder can be deleted.
        require(file.parentFile?.canonicalPath == recordingsDirectory.canonicalPath)
        // The file is removed before the rows. If deleting it fails, the check throws and the rows
        // stay, so the recording can be deleted again later.
        if (file.exists()) check(file.delete()) { "Recording could not be deleted" }
        // Voice attachments are matched by path across all notes of the profile, so every note
        // that embedded this recording loses it.
        db.delete("attachments", "profile=? AND kind=? AND path=?", arrayOf(profile, "voice", path))
        db.delete("recordings", "profile=? AND id=?", arrayOf(profile, id))
    }

    /**
     * Manual position orders tasks, and rowid breaks ties.
     */
    suspend fun tasks(profile: String, note: String): List<TodoItem> = io(false) {
        helper.readableDatabase.rawQuery(
            "SELECT id,text,done FROM todo_items WHERE profile=? AND note=? ORDER BY position,rowid",
            arrayOf(profile, note)
        ).use { c ->
            buildList { while (c.moveToNext()) add(TodoItem(c.getString(0), c.getString(1), c.getInt(2) != 0)) }
        }
    }

    suspend fun addTask(profile: String, note: String, text: String): String = io(true) {
        require(text.isNotBlank())
        val db = helper.writableDatabase
        check(db.rawQuery(
            "SELECT 1 FROM notes WHERE profile=? AND id=? AND kind='todo'",
            arrayOf(profile, note)
        ).use { it.moveToFirst() })
        UUID.randomUUID().toString().also {
            db.insertOrThrow("todo_items", null, ContentValues().apply {
                put("profile", profile); put("note", note); put("id", it); put("text", text.trim()); put("search", text.trim().lowercase()); put("done", 0)
                put("position", nextPosition(db, "todo_items", "profile=? AND note=?", arrayOf(profile, note)))
            })
            touch(db, profile, note)
        }
    }

    /**
     * Marks a note changed at the current time. MAX keeps a later stored timestamp, for example
     * one written by a save.
     */
    private fun touch(db: SQLiteDatabase, profile: String, note: String) =
        db.execSQL(
            "UPDATE notes SET updated=MAX(updated,?) WHERE profile=? AND id=?",
            arrayOf<Any>(System.currentTimeMillis(), profile, note)
        )

    /**
     * Changes text, search and done but keeps the task's position. The check throws unless exactly
     * one task row matched.
     */
    suspend fun updateTask(profile: String, note: String, item: TodoItem) = io(true) {
        val db = helper.writableDatabase
        check(db.update("todo_items", ContentValues().apply {
            put("text", item.text)
            put("search", item.text.lowercase())
            put("done", if (item.done) 1 else 0)
        }, "profile=? AND note=? AND id=?", arrayOf(profile, note, item.id)) == 1)
        touch(helper.writableDatabase, profile, note)
    }

    /**
     * Removes the task's shadow note, the task row and the timestamp change in one transaction.
     * The shadow lookup reads the task row, so it runs before that row is deleted.
     */
    suspend fun removeTask(profile: String, note: String, id: String) = io(true) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.execSQL(
                "DELETE FROM notes WHERE profile=? AND id IN (SELECT attachment_note FROM todo_items WHERE profile=? AND note=? AND id=?)",
                arrayOf(profile, profile, note, id)
            )
            db.delete("todo_items", "profile=? AND note=? AND id=?", arrayOf(profile, note, id))
            touch(db, profile, note)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Gives 0 for an empty scope and max+1 otherwise, so positions grow from the largest one even
     * after gaps.
     */
    private fun nextPosition(db: SQLiteDatabase, table: String, where: String, args: Array<String>): Long =
        db.rawQuery(
            "SELECT COALESCE(MAX(position),-1)+1 FROM $table WHERE $where",
            args
        ).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }

    /**
     * ids must name exactly the rows currently in scope. The size check also catches duplicates:
     * with known {a,b,c}, [a,a,b,c] has size 4 and is rejected, and [a,b] fails the set check.
     * Each row then gets its index as its position.
     */
    private fun reorder(db: SQLiteDatabase, table: String, where: String, args: Array<String>, ids: List<String>) {
        db.beginTransaction()
        try {
            val known = db.rawQuery("SELECT id FROM $table WHERE $where", args).use { cursor ->
                buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
            require(ids.size == known.size && ids.toSet() == known) {
                "The list changed. Please reorder again."
            }
            ids.forEachIndexed { index, id ->
                db.update(table, ContentValues().apply { put("position", index) },
                    "$where AND id=?", args + id)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    suspend fun reorderLists(profile: String, ids: List<String>) = io(true) {
        reorder(helper.writableDatabase, "notes", "profile=? AND kind='todo'", arrayOf(profile), ids)
    }

    suspend fun reorderTasks(profile: String, note: String, ids: List<String>) = io(true) {
        reorder(helper.writableDatabase, "todo_items", "profile=? AND note=?",
            arrayOf(profile, note), ids)
    }

    suspend fun taskAttachmentNote(profile: String, note: String, task: String): String = io(true) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val existing = db.rawQuery(
                "SELECT attachment_note FROM todo_items WHERE profile=? AND note=? AND id=?",
                arrayOf(profile, note, task)
            ).use { cursor ->
                check(cursor.moveToFirst()) { "This task was removed" }
                cursor.getString(0)
            }
            val shadow = existing.ifBlank {
                val now = System.currentTimeMillis()
                Note(
                    UUID.randomUUID().toString(), profile, "", "", now, now, "todo-item"
                ).also { item ->
                    db.insertOrThrow("notes", null, item.values().apply {
                        put("profile", profile)
                        put("id", item.id)
                        put("created", now)
                    })
                    db.update("todo_items", ContentValues().apply {
                        put("attachment_note", item.id)
                    }, "profile=? AND note=? AND id=?", arrayOf(profile, note, task))
                }.id
            }
            db.setTransactionSuccessful()
            shadow
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Maps each task id to its shadow note id and leaves out tasks that have none.
     */
    suspend fun taskAttachmentContainers(profile: String, note: String): Map<String, String> = io(false) {
        helper.readableDatabase.rawQuery(
            "SELECT id,attachment_note FROM todo_items WHERE profile=? AND note=? AND attachment_note!=''",
            arrayOf(profile, note)
        ).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }
    }

    /**
     * A null due removes the note's reminder. Otherwise the note must exist and be a plain note or
     * list, not a shadow, and CONFLICT_REPLACE overwrites a conflicting reminder row instead of
     * failing.
     */
    suspend fun setReminder(profile: String, note: String, due: Long?): Unit = io(true) {
        val db = helper.writableDatabase
        if (due == null) db.delete("todo_reminders", "profile=? AND note=?",
            arrayOf(profile, note))
        else {
            check(db.rawQuery(
                "SELECT 1 FROM notes WHERE profile=? AND id=? AND kind IN ('note','todo')",
                arrayOf(profile, note)
            ).use { it.moveToFirst() })
            db.insertWithOnConflict("todo_reminders", null, ContentValues().apply {
                put("profile", profile); put("note", note); put("due", due)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Reads reminders across every profile, for scheduling.
     */
    suspend fun reminders(): List<TodoReminder> = io(false) {
        helper.readableDatabase.rawQuery("SELECT profile,note,due FROM todo_reminders", null)
            .use { c -> buildList { while (c.moveToNext()) add(TodoReminder(c.getString(0), c.getString(1), c.getLong(2))) } }
    }

    /**
     * Succeeds only once per reminder, and only when it is due. A second claim finds no row and
     * returns false, and so does a claim with an older due after the reminder was moved.
     */
    suspend fun claimReminder(
        profile: String,
        note: String,
        due: Long,
        now: Long
    ): Boolean = io(true) {
        // The due value makes a replacement reminder impossible to claim accidentally.
        due <= now && helper.writableDatabase.delete(
            "todo_reminders",
            "profile=? AND note=? AND due=?",
            arrayOf(profile, note, due.toString())
        ) == 1
    }

    /**
     * The read transaction gives all the queries one consistent view. Voice produces one entry per
     * recording. Each note or list entry carries the note row plus its shadow notes, its tasks,
     * the attachments of the note and of every shadow, and its reminder.
     */
    suspend fun toolSnapshot(profile: String, kind: String): JSONArray = io(false) {
        require(kind in setOf("note", "todo", "voice"))
        require(profile.isNotBlank())
        val db = helper.readableDatabase
        db.beginTransaction()
        try {
        // Notes and voice have different shapes, so each type gets its own snapshot.
        JSONArray().apply {
            if (kind == "voice") {
                val recordings = toolRows(db, "recordings", "profile=?", arrayOf(profile))
                for (index in 0 until recordings.length()) {
                    put(
                        JSONObject()
                            .put("id", recordings.getJSONObject(index).getString("id"))
                            .put("kind", kind).put("recordings", JSONArray().put(recordings.getJSONObject(index)))
                    )
                }
            } else {
                val containers = toolRows(db, "notes", "profile=? AND kind=?", arrayOf(profile, kind))
                for (index in 0 until containers.length()) {
                    val item = containers.getJSONObject(index)
                    val id = item.getString("id")
                    val tasks = toolRows(db, "todo_items", "profile=? AND note=?", arrayOf(profile, id))
                    // Several tasks can in principle share one shadow id, so distinct keeps its
                    // rows from being added twice.
                    val shadowIds = (0 until tasks.length()).map { tasks.getJSONObject(it).optString("attachment_note") }.filter(String::isNotBlank).distinct()
                    val noteRows = JSONArray().put(item)
                    val attachmentRows = toolRows(db, "attachments", "profile=? AND note=?", arrayOf(profile, id))
                    shadowIds.forEach { shadowId ->
                        val shadow = toolRows(db, "notes", "profile=? AND id=? AND kind='todo-item'", arrayOf(profile, shadowId))
                        for (row in 0 until shadow.length()) noteRows.put(shadow.getJSONObject(row))
                        val attachments = toolRows(db, "attachments", "profile=? AND note=?", arrayOf(profile, shadowId))
                        for (row in 0 until attachments.length()) attachmentRows.put(attachments.getJSONObject(row))
                    }
                    put(JSONObject()
                        .put("id", id).put("kind", kind).put("notes", noteRows)
                        .put("todo_items", tasks).put("attachments", attachmentRows)
                        .put("todo_reminders", toolRows(db, "todo_reminders", "profile=? AND note=?", arrayOf(profile, id)))
                    )
                }
            }
        }.also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads only the columns listed in TOOL_COLUMNS for the table, in rowid order. NULL becomes
     * JSONObject.NULL, integers become Long, and everything else is read as a string.
     */
    private fun toolRows(
        database: SQLiteDatabase,
        table: String,
        where: String,
        args: Array<String>
    ): JSONArray {
        // Only known columns are read.
        require(table in TOOL_COLUMNS)
        val columns = TOOL_COLUMNS.getValue(table)
        return database.query(
            table,
            columns.toTypedArray(),
            where,
            args,
            null,
            null,
            "rowid"
        ).use { rows ->
            JSONArray().also { output ->
                while (rows.moveToNext()) {
                    val object_ = JSONObject()
                    rows.columnNames.forEachIndexed { index, column ->
                        val value: Any = when (rows.getType(index)) {
                            android.database.Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                            android.database.Cursor.FIELD_TYPE_INTEGER -> rows.getLong(index)
                            else -> rows.getString(index)
                        }
                        object_.put(column, value)
                    }
                    output.put(object_)
                }
            }
        }
    }

    /**
     * Replaces one record with the contents of the snapshot. The id must be a UUID. The notes
     * array defines the only note ids that other rows may refer to, and it must include the record
     * id itself.
     */
    suspend fun applyToolSnapshot(profile: String, record: JSONObject) = io(true) {
        require(profile.isNotBlank())
        val id = record.getString("id")
        require(runCatching { UUID.fromString(id) }.isSuccess)
        val kind = record.getString("kind")
        require(kind in setOf("note", "todo", "voice"))
        val db = helper.writableDatabase
        val tables = if (kind == "voice") listOf("recordings")
        else listOf("notes", "todo_items", "attachments", "todo_reminders")
        val allowedNotes = if (kind == "voice") emptySet() else {
            val array = record.getJSONArray("notes")
            buildSet { for (index in 0 until array.length()) add(array.getJSONObject(index).getString("id")) }
        }
        require(kind == "voice" || id in allowedNotes)

        // Validate the whole record before the destructive transaction below.
        val rowsByTable = linkedMapOf<String, List<ContentValues>>()
        for (table in tables) {
            // A missing table array counts as empty. A voice record with no recordings therefore
            // only deletes the existing recording.
            val rows = record.optJSONArray(table) ?: JSONArray()
            require(rows.length() <= 15_000)
            rowsByTable[table] = (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // Only listed columns are accepted, and each of them must be present below, so
                // every row carries exactly the tool columns. profile is not among them and always
                // comes from the parameter.
                row.keys().forEach { key -> require(key in TOOL_COLUMNS.getValue(table)) }
                if (table == "notes") require(row.getString("kind") == if (row.getString("id") == id) kind else "todo-item")
                if (table == "recordings") require(row.getString("id") == id)
                if (table in setOf("todo_items", "attachments", "todo_reminders")) require(row.getString("note") in allowedNotes)
                if (table == "todo_items") {
                    val shadow = row.optString("attachment_note")
                    require(shadow.isBlank() || shadow in allowedNotes)
                }
                ContentValues().apply {
                    put("profile", profile)
                    TOOL_COLUMNS.getValue(table).forEach { column ->
                        require(row.has(column)) { "Missing tool field: $column" }
                        // Numbers are stored as Long, so a fraction is truncated; for example 3.9
                        // becomes 3. Any other JSON type, such as a nested object, rejects the
                        // whole record.
                        when (val value = row.get(column)) {
                            JSONObject.NULL -> putNull(column)
                            is Number -> put(column, value.toLong())
                            is String -> put(column, value)
                            else -> error("Invalid tool field: $column")
                        }
                    }
                    // search is never taken from the snapshot. It is rebuilt in the same lowercase
                    // forms that the normal write paths use.
                    when (table) {
                        "notes" -> put("search", "${row.getString("title")}\n${row.getString("body")}".lowercase())
                        "todo_items" -> put("search", row.getString("text").lowercase())
                        "attachments" -> put("search", row.getString("name").lowercase())
                    }
                }
            }
        }
        // Nothing has been written before this point. From here, any failed insert rolls back the
        // deletes too, so the old record survives.
        db.beginTransaction()
        try {
            if (kind == "voice") db.delete("recordings", "profile=? AND id=?", arrayOf(profile, id))
            else {
                val existingKind = db.rawQuery(
                    "SELECT kind FROM notes WHERE profile=? AND id=?",
                    arrayOf(profile, id)
                ).use { if (it.moveToFirst()) it.getString(0) else null }
                // Stops a record of one kind from replacing an existing note of another kind with
                // the same id.
                require(existingKind == null || existingKind == kind) { "Conflicting tool record type" }
                db.execSQL(
                    "DELETE FROM notes WHERE profile=? AND id IN (SELECT attachment_note FROM todo_items WHERE profile=? AND note=?)",
                    arrayOf(profile, profile, id)
                )
                db.delete("notes", "profile=? AND id=?", arrayOf(profile, id))
            }
            tables.forEach { table -> rowsByTable.getValue(table).forEach { db.insertOrThrow(table, null, it) } }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * UNION removes duplicate profiles found in both tables.
     */
    suspend fun toolProfiles(): List<String> = io(false) {
        helper.readableDatabase.rawQuery(
            "SELECT profile FROM notes UNION SELECT profile FROM recordings",
            null
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    }

    /**
     * Deletes every record of one kind for the profile in one transaction. For voice only the rows
     * go; the recording files are left in place.
     */
    suspend fun clearToolKind(profile: String, kind: String) = io(true) {
        require(kind in setOf("note", "todo", "voice"))
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            if (kind == "voice") db.delete("recordings", "profile=?", arrayOf(profile))
            else {
                // Shadow notes of the profile's tasks are deleted before the lists.
                if (kind == "todo") db.execSQL(
                    "DELETE FROM notes WHERE profile=? AND id IN (SELECT attachment_note FROM todo_items WHERE profile=?)",
                    arrayOf(profile, profile)
                )
                db.delete("notes", "profile=? AND kind=?", arrayOf(profile, kind))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Runs on the worker after all previously queued work, then stops the executor so no new tasks
     * are accepted.
     */
    suspend fun close() = io(false) { helper.close(); executor.shutdown() }
}
