/*
 * Stores one album state row in SQLite as JSON arrays. The constructor forces a rollback journal
 * and FULL sync, creates the tables in a new or table-less file, and validates the initialization
 * flag. The flag starts at 0 and is set to 1 in the same transaction as each state write. Because
 * of this, read can tell a store that was never written, which returns null, from one whose state
 * row is gone, which throws.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import java.io.Closeable
import java.io.File
import java.io.IOException

class AlbumMetadataSqliteStorage(file: File) :
    AlbumMetadataStorage, Closeable {
    /**
     * This is captured before openDatabase, because CREATE_IF_NECESSARY creates the file.
     */
    private val existed = file.exists()
    private val database = SQLiteDatabase.openDatabase(
        file.path,
        null,
        SQLiteDatabase.OPEN_READWRITE or
            SQLiteDatabase.CREATE_IF_NECESSARY
    ) { }

    init {
        try {
            // Use a rollback journal instead of WAL and verify that SQLite accepted it.
            database.disableWriteAheadLogging()
            database.rawQuery("PRAGMA journal_mode=DELETE", null).use { cursor ->
                if (!cursor.moveToFirst() || !cursor.getString(0).equals("delete", true)) {
                    throw IllegalStateException("Could not configure durable album storage")
                }
            }
            // The write method later checks that this value still reads as 2, meaning FULL.
            database.execSQL("PRAGMA synchronous=FULL")
            // Tables are created only for a new file or one without them (Android's own
            // android_metadata aside). Any other existing file must already contain them.
            val empty = database.rawQuery(
                "SELECT count(*) FROM sqlite_master WHERE name IN (?,?)",
                arrayOf("album_state", "album_initialization")
            ).use { cursor ->
                cursor.moveToFirst() && cursor.getLong(0) == 0L
            }
            // If only one of the two tables exists, the file is not treated as empty, so the
            // checks that follow fail.
            if (!existed || empty) {
                // Both tables and the flag row commit together, so an interrupted setup leaves
                // none of them behind.
                database.beginTransaction()
                try {
                    database.execSQL(
                        "CREATE TABLE album_state (" +
                            "id INTEGER PRIMARY KEY CHECK(id=1), " +
                            "version INTEGER NOT NULL, " +
                            "revision INTEGER NOT NULL CHECK(revision>=0), favorites TEXT NOT NULL, pins TEXT NOT NULL)"
                    )
                    database.execSQL(
                        "CREATE TABLE album_initialization (" +
                            "id INTEGER PRIMARY KEY CHECK(id=1), " +
                            "initialized INTEGER NOT NULL CHECK(initialized IN (0,1)))"
                    )
                    database.execSQL("INSERT INTO album_initialization VALUES(1,0)")
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
            // The result is ignored; this call only validates that the flag row exists and holds 0
            // or 1.
            initialized()
        } catch (error: Exception) {
            // If construction fails, the caller gets no object to close, so the database is closed
            // here.
            database.close()
            throw error
        }
    }

    private fun initialized(): Boolean =
        database.rawQuery("SELECT initialized FROM album_initialization WHERE id=1", null).use { cursor ->
            if (!cursor.moveToFirst()) throw IOException("Album metadata initialization record is missing; repair is required")
            when (cursor.getInt(0)) {
                0 -> false
                1 -> true
                else -> throw IOException("Invalid album metadata initialization record")
            }
        }

    /**
     * With no row and flag 0, this returns null. With no row and flag 1, or a row and flag 0, or a
     * version other than 1, it throws IOException.
     */
    override fun read(): AlbumMetadataState? = database
        .rawQuery("SELECT version,revision,favorites,pins FROM album_state WHERE id=1", null)
        .use { cursor ->
            if (!cursor.moveToFirst()) {
                if (initialized()) throw IOException("Album metadata state is missing; restore or repair is required")
                return@use null
            }
            if (!initialized()) throw IOException("Album metadata initialization is inconsistent; repair is required")
            if (cursor.getInt(0) != 1) throw IOException("Unsupported album metadata version")
            try {
                fun strings(json: String): List<String> =
                    JSONArray(json).let { array -> List(array.length()) { array.get(it) as? String ?: throw IllegalArgumentException("Invalid album metadata path") } }
                val favorites = strings(cursor.getString(2))
                // Duplicate favorites are rejected rather than silently merged by toSet. Duplicate
                // or favorited pins fail in the AlbumMetadataState constructor.
                require(favorites.distinct().size == favorites.size) { "Duplicate album favorites" }
                AlbumMetadataState(
                    revision = cursor.getLong(1),
                    favorites = favorites.toSet(),
                    pins = strings(cursor.getString(3))
                )
            } catch (error: Exception) {
                // Every parse or validation error becomes an IOException. The row is left as
                // stored.
                throw IOException("Album metadata could not be read; saved data was retained", error)
            }
        }

    @Throws(IOException::class)
    override fun write(state: AlbumMetadataState) {
        database.beginTransaction()
        try {
            database.rawQuery("PRAGMA synchronous", null).use { cursor ->
                check(cursor.moveToFirst() && cursor.getInt(0) == 2) {
                    "Album storage requires FULL synchronization"
                }
            }
            database.rawQuery("PRAGMA journal_mode", null).use { cursor ->
                check(cursor.moveToFirst() && cursor.getString(0).equals("delete", true)) {
                    "Album storage requires a durable rollback journal"
                }
            }
            val values = ContentValues().apply {
                put("id", 1)
                put("version", 1)
                put("revision", state.revision)
                put("favorites", JSONArray(state.favorites.toList()).toString())
                put("pins", JSONArray(state.pins).toString())
            }
            // CONFLICT_REPLACE keeps exactly one row with id 1. A return of -1 means the insert
            // failed.
            if (database.insertWithOnConflict(
                    "album_state", null, values, SQLiteDatabase.CONFLICT_REPLACE
                ) == -1L
            ) throw IOException("Could not save album metadata")
            // The flag is set in the same transaction as the row. The read method relies on this
            // pairing to detect a lost state row.
            database.execSQL("UPDATE album_initialization SET initialized=1 WHERE id=1")
            check(initialized()) { "Album initialization could not be saved" }
            // Without this call, endTransaction rolls back, so any throw above discards both the
            // row and the flag.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun close() = database.close()
}
