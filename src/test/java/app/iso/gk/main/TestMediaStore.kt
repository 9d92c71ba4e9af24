package app.iso.gk.main

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * Robolectric has no MediaStore: tests (and the start command) register this provider for the
 * "media" authority. Rows sit in one in-memory SQLite table with MediaStore's column names; the
 * files, images, video and audio collections all read it, narrowed by media_type.
 */
class TestMediaStore : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, _size INTEGER, " +
                "media_type INTEGER, mime_type TEXT, duration INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, " +
                "bucket_display_name TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, width INTEGER, height INTEGER, " +
                "title TEXT, artist TEXT, album TEXT, album_artist TEXT, date_taken INTEGER, orientation INTEGER DEFAULT 0, volume_name TEXT DEFAULT 'external_primary')"
        )
    }

    override fun onCreate() = true

    private fun where(uri: Uri, selection: String?): String? {
        val type = when (uri.pathSegments.getOrNull(1)) { "images" -> 1; "audio" -> 2; "video" -> 3; else -> null }
        val id = uri.lastPathSegment?.toLongOrNull()
        return listOfNotNull(selection?.let { "($it)" }, type?.let { "media_type = $it" }, id?.let { "_id = $it" })
            .joinToString(" AND ").ifEmpty { null }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        // The thumbnails collections hold no rows, as since Android 10 (thumbnails are made on demand).
        if (uri.pathSegments.getOrNull(2) == "thumbnails") MatrixCursor(projection ?: arrayOf("_data"))
        else db.query("files", projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("files", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        // A new relative path moves the file on disk, as MediaStore does (the app's moves into an album).
        values?.getAsString("relative_path")?.let { path ->
            query(uri, arrayOf("_data", "_display_name"), selection, args, null).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }
                ?.let { (data, name) ->
                    val moved = File(Environment.getExternalStorageDirectory(), path + (values.getAsString("_display_name") ?: name))
                    if (moved.parentFile!!.let { it.isDirectory || it.mkdirs() } && File(data).renameTo(moved)) values.put("_data", moved.path)
                }
        }
        return db.update("files", values, where(uri, selection), args)
    }

    /** As MediaStore does, a deleted row takes its file with it. */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        query(uri, arrayOf("_data"), selection, args, null).use { while (it.moveToNext()) it.getString(0)?.let(::File)?.delete() }
        return db.delete("files", where(uri, selection), args)
    }

    override fun getType(uri: Uri): String? = null

    /** MediaStore's write and delete requests answer with the consent screen to start; the test answers that screen for the user. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        putParcelable("result", PendingIntent.getActivity(context!!, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?.let { ParcelFileDescriptor.open(File(it), ParcelFileDescriptor.parseMode(mode)) }

    /** Writes [file] (a small JPEG/MP4 stand-in is enough) and indexes it as MediaStore would; returns its id. */
    fun add(file: File, mediaType: Int, mime: String, modified: Long = file.lastModified() / 1000, duration: Long = 0): Long {
        if (!file.exists()) file.apply { parentFile?.mkdirs() }.outputStream().use { out ->
            if (mime.startsWith("image/")) Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
                .apply { eraseColor(Color.rgb(40, 120, 200)) }.compress(Bitmap.CompressFormat.JPEG, 90, out)
            else out.write(ByteArray(64))
        }
        return db.insert("files", null, ContentValues().apply {
            put("_display_name", file.name); put("_data", file.absolutePath); put("_size", file.length())
            put("media_type", mediaType); put("mime_type", mime); put("duration", duration)
            put("date_added", modified); put("date_modified", modified); put("bucket_display_name", file.parentFile?.name)
        })
    }

    companion object {
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        const val IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        const val VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
    }
}
