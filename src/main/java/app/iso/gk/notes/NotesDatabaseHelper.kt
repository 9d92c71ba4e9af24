package app.iso.gk.notes

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class NotesDatabaseHelper(name: String, context: Context) :
    SQLiteOpenHelper(context, name, null, 4) {
    /**
     * SQLite turns foreign keys off by default on each connection, so enabling them here is what
     * lets the ON DELETE CASCADE clauses remove child rows when a note is deleted.
     */
    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE notes (profile TEXT NOT NULL,id TEXT NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL,kind TEXT NOT NULL DEFAULT 'note',position INTEGER NOT NULL DEFAULT 0,search TEXT NOT NULL,created INTEGER NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(profile,id))"
        )
        db.execSQL("CREATE INDEX notes_profile_updated ON notes(profile,updated DESC)")
        extras(db)
        todos(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) extras(db)
        if (oldVersion < 3) {
            // Version 2 databases have no kind column, so the 'note' default labels every existing
            // row.
            db.execSQL("ALTER TABLE notes ADD COLUMN kind TEXT NOT NULL DEFAULT 'note'")
            todos(db)
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE notes ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE todo_items ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE todo_items ADD COLUMN attachment_note TEXT NOT NULL DEFAULT ''")
            }
            // Number existing todo notes and items in their current order
            db.rawQuery(
                "SELECT profile,id FROM notes WHERE kind='todo' ORDER BY updated DESC,id",
                null
            ).use { c -> var i = 0; while (c.moveToNext()) db.execSQL("UPDATE notes SET position=? WHERE profile=? AND id=?",
                arrayOf(i++, c.getString(0), c.getString(1))) }
            // One counter runs across all profiles and notes in rowid order, so positions rise
            // within each note but do not restart at zero for it.
            db.rawQuery("SELECT profile,note,id FROM todo_items ORDER BY rowid", null).use { c -> var i = 0; while (c.moveToNext()) db.execSQL("UPDATE todo_items SET position=? WHERE profile=? AND note=? AND id=?", arrayOf(i++, c.getString(0), c.getString(1), c.getString(2))) }
        }
    }

    private fun extras(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE attachments (profile TEXT NOT NULL,note TEXT NOT NULL,id TEXT NOT NULL,uri TEXT NOT NULL,name TEXT NOT NULL,mime TEXT NOT NULL,kind TEXT NOT NULL,path TEXT,search TEXT NOT NULL,PRIMARY KEY(profile,note,id),UNIQUE(profile,note,uri,kind),FOREIGN KEY(profile,note) REFERENCES notes(profile,id) ON DELETE CASCADE)")
        db.execSQL("CREATE TABLE recordings (profile TEXT NOT NULL,id TEXT NOT NULL,name TEXT NOT NULL,path TEXT NOT NULL,duration INTEGER NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(profile,id))")
    }

    private fun todos(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE todo_items (profile TEXT NOT NULL,note TEXT NOT NULL,id TEXT NOT NULL,text TEXT NOT NULL,search TEXT NOT NULL,done INTEGER NOT NULL DEFAULT 0,position INTEGER NOT NULL DEFAULT 0,attachment_note TEXT NOT NULL DEFAULT '',PRIMARY KEY(profile,note,id),FOREIGN KEY(profile,note) REFERENCES notes(profile,id) ON DELETE CASCADE)"
        )
        db.execSQL("CREATE TABLE todo_reminders (profile TEXT NOT NULL,note TEXT NOT NULL,due INTEGER NOT NULL,PRIMARY KEY(profile,note),FOREIGN KEY(profile,note) REFERENCES notes(profile,id) ON DELETE CASCADE)")
    }
}
