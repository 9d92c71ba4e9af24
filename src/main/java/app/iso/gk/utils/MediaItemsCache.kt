/*
 * Persists the media item list as a versioned binary snapshot in app storage and reads it back,
 * keeping the media store delta checkpoint alongside. save writes a version, a checkpoint and a
 * count, then fixed per-item fields, and load must read those fields in exactly the same order.
 * Writes go through AtomicFile, so a failed save leaves the earlier snapshot in place. load, save
 * and clear all lock this object, so within one process they never interleave.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

object MediaItemsCache {
    private const val CACHE_FILE_NAME = "media_items_snapshot.bin"
    private const val CACHE_TEMP_FILE_NAME = "media_items_snapshot.bin.tmp"
    /**
     * Raised when the record layout changes; load still accepts version 3, which has no checkpoint
     * string.
     */
    private const val CACHE_VERSION = 4

    @Synchronized
    fun load(context: Context): List<MediaItemObj> {
        val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
        if (!cacheFile.exists()) return emptyList()

        // Any read error, such as a truncated file or a negative count rejected by ArrayList, ends
        // in an empty list.
        return runCatching {
            val atomicFile = AtomicFile(cacheFile)
            DataInputStream(BufferedInputStream(atomicFile.openRead())).use { input ->
                val version = input.readInt()
                // Because use is inline, this return exits load itself, so unsupported versions
                // also give an empty list.
                if (version !in 3..CACHE_VERSION) return emptyList()

                // The delta is restored from this checkpoint before any item is read.
                val checkpoint = if (version >= 4) input.readUTF() else ""
                MediaStoreDelta.restore(context, checkpoint)

                val strings = HashMap<String, String>()
                // Shares one String instance among equal folder names, folder paths and MIME
                // types, which repeat across many items.
                fun intern(value: String?): String? =
                    value?.let { strings.getOrPut(it) { it } }

                val count = input.readInt()
                val items = ArrayList<MediaItemObj>(count)
                val classifier = RecycleBinUtil.CatalogClassifier()

                repeat(count) {
                    val id = input.readLong()
                    val uri = input.readNullableString()?.let(Uri::parse)
                    val nameRaw = input.readNullableString()
                    val folderName = intern(input.readNullableString())
                    val folderPath = intern(input.readNullableString())
                    val size = input.readLong()
                    val mediaType = input.readInt()
                    val mimeType = intern(input.readNullableString())
                    val duration = input.readLong()
                    val dateAdded = input.readLong()
                    val dateModified = input.readLong()
                    val timestampFavorite = input.readLong()

                    val item = MediaItemObj(
                        id = id,
                        uri = uri,
                        nameRaw = nameRaw,
                        folderName = folderName,
                        folderPath = folderPath,
                        size = size,
                        mediaType = mediaType,
                        mimeType = mimeType,
                        duration = duration,
                        dateAdded = dateAdded,
                        dateModified = dateModified,
                        timestampFavorite = timestampFavorite,
                    )

                    // Records are kept only if their type is visual or the classifier contains
                    // them, so this filtering happens on load, not on save.
                    if (MediaTypeSupport.isVisualType(item.mediaType) || classifier.contains(item)) {
                        items += item
                    }
                }

                items
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun save(context: Context, mediaItems: List<MediaItemObj>) {
        val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
        val atomicFile = AtomicFile(cacheFile)

        // Declared outside the lambda so that the failure branch can hand the opened stream to
        // failWrite.
        var output: FileOutputStream? = null
        runCatching {
            output = atomicFile.startWrite()
            DataOutputStream(BufferedOutputStream(output)).run {
                writeInt(CACHE_VERSION)
                writeUTF(MediaStoreDelta.checkpoint(context))
                writeInt(mediaItems.size)
                mediaItems.forEach { item ->
                    writeLong(item.id)
                    writeNullableString(item.uri?.toString())
                    writeNullableString(item.nameRaw)
                    writeNullableString(item.folderName)
                    writeNullableString(item.folderPath)
                    writeLong(item.size)
                    writeInt(item.mediaType)
                    writeNullableString(item.mimeType)
                    writeLong(item.duration)
                    writeLong(item.dateAdded)
                    writeLong(item.dateModified)
                    writeLong(item.timestampFavorite)
                }
                flush()
            }
            atomicFile.finishWrite(output)
        }.onFailure {
            atomicFile.failWrite(output)
        }
    }

    @Synchronized
    fun clear(context: Context) {
        // The temporary file name is deleted separately, and the delta checkpoint is reset along
        // with the snapshot.
        AtomicFile(File(context.filesDir, CACHE_FILE_NAME)).delete()
        File(context.filesDir, CACHE_TEMP_FILE_NAME).delete()
        MediaStoreDelta.restore(context, "")
    }

    /**
     * A nullable string is stored as a presence flag, followed by the UTF value only when the flag
     * is true, matching writeNullableString.
     */
    private fun DataInputStream.readNullableString(): String? =
        if (readBoolean()) readUTF() else null

    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }
}
