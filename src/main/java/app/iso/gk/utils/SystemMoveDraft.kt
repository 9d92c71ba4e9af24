/*
 * Writes a move or copy selection to a file named by a random id under filesDir, reads it back by
 * that id, and deletes it. save comes first, and load and clear take the id it returns. The bytes
 * are a Parcel holding a copy flag as an int and then the item list, and load reads them in that
 * same order.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Parcel
import androidx.core.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.io.IOException
import java.util.UUID

/** Keeps a move or copy selection on disk while the system folder picker is in front. */
object SystemMoveDraft {
    data class Selection(val items: List<MediaItemObj>, val copy: Boolean)

    /**
     * The folder is created on every access, so save never fails because the folder is missing.
     */
    private fun file(context: Context, id: String) =
        AtomicFile(File(File(context.filesDir, "system-move-drafts").apply { mkdirs() }, "$id.draft"))

    /** Returns the id that load and clear take. */
    fun save(context: Context, selection: Selection): String {
        val id = UUID.randomUUID().toString()
        val parcel = Parcel.obtain()
        val bytes = try {
            parcel.writeInt(if (selection.copy) 1 else 0)
            parcel.writeList(selection.items)
            parcel.marshall()
        } finally {
            parcel.recycle()
        }
        val target = file(context, id)
        val out = target.startWrite()
        // If the write fails, failWrite discards the partial file and the IOException goes on to
        // the caller.
        try {
            out.write(bytes)
            target.finishWrite(out)
        } catch (e: IOException) {
            target.failWrite(out)
            throw e
        }
        return id
    }

    fun load(context: Context, id: String): Selection {
        // A missing or unreadable draft makes readFully throw.
        val bytes = file(context, id).readFully()
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            // unmarshall leaves the read position at the end, so it is reset before reading.
            parcel.setDataPosition(0)
            val copy = parcel.readInt() == 1
            val items = ArrayList<MediaItemObj>()
            @Suppress("DEPRECATION")
            parcel.readList(items, MediaItemObj::class.java.classLoader)
            return Selection(items, copy)
        } finally {
            parcel.recycle()
        }
    }

    fun clear(context: Context, id: String) {
        file(context, id).delete()
    }
}
