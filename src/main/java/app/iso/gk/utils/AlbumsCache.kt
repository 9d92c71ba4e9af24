/*
 * Stores a snapshot of albums, each with its list of preview media items, in a versioned binary
 * file in the app's files directory, using AtomicFile so readers see either the old or the new
 * content. save writes the fields in a fixed order and load must read them back in exactly that
 * order. load returns an empty list for a missing file, a different version, out-of-range counts
 * or any read error. Every operation holds storageLock, and removeFolderTree calls load and save
 * while already holding it.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.folderAlbumName
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

object AlbumsCache {

    private const val CACHE_FILE_NAME = "albums_snapshot.bin"
    private const val CACHE_TEMP_FILE_NAME = "albums_snapshot.bin.tmp"
    /**
     * load accepts only a snapshot whose leading int equals this value, so a layout change that
     * keeps the same number would be misread.
     */
    private const val CACHE_VERSION = 2
    private val storageLock = Any()

    /**
     * Returns the albums in the order they were saved; openRead throws on a missing file, and
     * getOrDefault turns that or any other failure into an empty list.
     */
    fun load(context: Context): List<Album> = synchronized(storageLock) {
        val atomicFile = AtomicFile(File(context.filesDir, CACHE_FILE_NAME))
        runCatching {
            val albums = mutableListOf<Album>()
            DataInputStream(BufferedInputStream(atomicFile.openRead())).use { stream ->
                val version = stream.readInt()
                // A snapshot with another version is discarded rather than migrated, and the next
                // save overwrites it.
                if (version != CACHE_VERSION) return@runCatching emptyList()

                val albumCount = stream.readInt()
                // A failed require throws inside runCatching, so a corrupt count yields an empty
                // list instead of a huge loop or allocation.
                require(albumCount in 0..100_000)
                repeat(albumCount) {
                    // The stored name goes with folderPath into folderAlbumName, so the loaded
                    // name can differ from the one that was saved.
                    val legacyName = stream.readUTF()
                    val id = stream.readLong()
                    val folderPath = stream.readNullableString()
                    val mediaCount = stream.readInt()
                    val photoCount = stream.readInt()
                    val videoCount = stream.readInt()
                    val audioCount = stream.readInt()
                    val totalSize = stream.readLong()
                    val earliestDateAdded = stream.readLong()
                    val latestDateAdded = stream.readLong()
                    val earliestDateModified = stream.readLong()
                    val latestDateModified = stream.readLong()

                    val itemCount = stream.readInt()
                    // A count above 32 rejects the whole snapshot, not just this album.
                    require(itemCount in 0..32)
                    val mediaItems = ArrayList<MediaItemObj>(itemCount)
                    repeat(itemCount) {
                        mediaItems.add(
                            MediaItemObj(
                                id = stream.readLong(),
                                uri = stream.readNullableString()?.let { Uri.parse(it) },
                                nameRaw = stream.readNullableString(),
                                folderName = stream.readNullableString(),
                                folderPath = stream.readNullableString(),
                                size = stream.readLong(),
                                mediaType = stream.readInt(),
                                mimeType = stream.readNullableString(),
                                duration = stream.readLong(),
                                dateAdded = stream.readLong(),
                                dateModified = stream.readLong(),
                                timestampFavorite = stream.readLong()
                            )
                        )
                    }

                    albums.add(
                        Album(
                            name = folderAlbumName(legacyName, folderPath),
                            id = id,
                            folderPath = folderPath,
                            mediaItems = mediaItems,
                            mediaCount = mediaCount,
                            photoCount = photoCount,
                            videoCount = videoCount,
                            totalSize = totalSize,
                            earliestDateAdded = earliestDateAdded,
                            latestDateAdded = latestDateAdded,
                            earliestDateModified = earliestDateModified,
                            latestDateModified = latestDateModified,
                            audioCount = audioCount
                        )
                    )
                }
            }
            albums
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, albums: List<Album>) {
        synchronized(storageLock) {
            val atomicFile = AtomicFile(File(context.filesDir, CACHE_FILE_NAME))
            var output: FileOutputStream? = null
            try {
                // Bytes go to AtomicFile's pending output, and the existing snapshot stays
                // readable until finishWrite commits them.
                output = atomicFile.startWrite()
                DataOutputStream(BufferedOutputStream(output)).apply {
                    writeInt(CACHE_VERSION)
                    // The field order below must mirror load exactly, because the format has no
                    // field tags.
                    writeInt(albums.size)
                    albums.forEach { album ->
                        writeUTF(album.name)
                        writeLong(album.id)
                        writeNullableString(album.folderPath)
                        writeInt(album.mediaCount)
                        writeInt(album.photoCount)
                        writeInt(album.videoCount)
                        writeInt(album.audioCount)
                        writeLong(album.totalSize)
                        writeLong(album.earliestDateAdded)
                        writeLong(album.latestDateAdded)
                        writeLong(album.earliestDateModified)
                        writeLong(album.latestDateModified)
                        writeInt(album.mediaItems.size)
                        album.mediaItems.forEach { item ->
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
                    }
                    // The buffered bytes must reach output before finishWrite; the wrapper is not
                    // closed, because closing it would also close output.
                    flush()
                }
                atomicFile.finishWrite(output)
            } catch (e: Exception) {
                // Errors are swallowed, and failWrite runs only if startWrite succeeded; the
                // previous snapshot then stays in place.
                output?.let(atomicFile::failWrite)
            }
        }
    }

    /** Drops cached albums inside a folder's subtree in a synchronous read+rewrite. */
    fun removeFolderTree(context: Context, root: String) {
        synchronized(storageLock) {
            // Kotlin's synchronized uses a reentrant JVM monitor, so load and save can take
            // storageLock again here without deadlocking.
            val albums = load(context)
            val survivors = albums.filter { album ->
                val album_path = album.folderPath

                // An album is removed when rebase returns non-null for its path with root passed
                // as both bases; albums with a null folderPath are always kept.
                !(album_path != null && FolderRenamePaths.rebase(album_path, root, root) != null)
            }
            // The file is rewritten only when at least one album was dropped.
            if (survivors.size != albums.size) {
                save(context, survivors)
            }
        }
    }

    fun clear(context: Context) {
        synchronized(storageLock) {
            // AtomicFile.delete removes the snapshot along with its own backup file, and the next
            // line also removes the separately named temp file.
            AtomicFile(File(context.filesDir, CACHE_FILE_NAME)).delete()
            File(context.filesDir, CACHE_TEMP_FILE_NAME).delete()
        }
    }

    /**
     * Reads the encoding from writeNullableString: a presence flag, then the string only when the
     * flag is true.
     */
    private fun DataInputStream.readNullableString(): String? =
        if (readBoolean()) readUTF() else null

    /**
     * For example, null is written as a single false byte, and "ab" as true, a two-byte length 2,
     * then two bytes; writeUTF throws for strings too long to encode, which save catches.
     */
    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }
}
