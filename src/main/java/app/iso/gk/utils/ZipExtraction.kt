package app.iso.gk.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object ZipExtraction {
    /**
     * Caps how many entries are read from the archive. The count is checked before each entry is
     * handled, so the 100,001st entry aborts the whole extraction with IllegalArgumentException.
     */
    private const val MAX_ENTRIES = 100_000
    /**
     * Caps decompressed bytes summed over every file entry, both written and skipped.
     * 53,687,091,200 is 50 × 1024³, which matches the 50 GB message further down.
     */
    private const val MAX_TOTAL_BYTES = 53_687_091_200L
    /**
     * Copy chunk size: 128 × 1024 = 131,072 bytes per read.
     */
    private const val BUFFER_SIZE = 128 * 1024
    /**
     * Counts returned by extract. extracted is the number of files written. skipped is the number
     * of file entries left alone because a child with the same name already existed. Directory
     * entries count toward neither.
     */
    data class Result(val extracted: Int, val skipped: Int)

    /**
     * A directory entry must carry no data. The first read on it must already report end of
     * stream, or extraction stops with IllegalArgumentException.
     */
    internal fun requireEmptyDirectory(input: InputStream) {
        require(input.read() == -1) { "Archive directory contains file data" }
    }

    /**
     * Turns an entry name into path segments, with backslashes treated as separators. A leading
     * slash or backslash is rejected. So is any segment that is blank, ".", "..", or contains a
     * NUL character. Bad names throw IllegalArgumentException instead of being skipped.
     */
    fun segments(name: String): List<String> {
        require(!name.startsWith('/') && !name.startsWith('\\') &&
            !name.contains(Regex(""))) { "Archive contains an absolute path" }
        val parts = name.replace('\\', '/').trimEnd(*charArrayOf())
            .split(*charArrayOf()).onEach {
                require(it.isNotBlank() && it != "." && it != ".." &&
                    !it.contains('\u0000')) { "Archive contains an unsafe path" }
            }
        // Rejects a name that yields no segments, so callers can rely on last() existing.
        require(parts.isNotEmpty()) { "Archive contains an unsafe path" }
        return parts
    }

    suspend fun extract(
        c: Context,
        source: Uri,
        parentPath: String?,
        tree: Uri?,
        folderName: String?,
        progress: (String) -> Unit
    ): Result {
        BackupReadOnly.requireWritable()
        // Filesystem mode needs a parent path, which is resolved to canonical form for the
        // containment checks in resolveChild. In tree mode canonicalDestination stays null, and
        // those checks are not made.
        val canonicalDestination = if (tree == null) {
            requireNotNull(parentPath) { "Choose a destination using Location" }
            File(parentPath).canonicalFile
        } else null
        // Null in tree mode compares as not false, so the check passes there. Only a filesystem
        // path that is not a directory fails.
        require(canonicalDestination?.isDirectory != false) {
            "Destination folder is unavailable"
        }
        val destination = if (tree != null) {
            DocumentFile.fromTreeUri(c, tree)
        } else DocumentFile.fromFile(checkNotNull(canonicalDestination))
        // Both modes end up as a DocumentFile. A null from fromTreeUri also fails here.
        if (destination?.isDirectory != true || !destination.canWrite())
            throw IllegalArgumentException("Destination is not writable")
        // When folderName is given, a new subfolder becomes the root. An existing child with that
        // name is refused instead of being merged into.
        val rootDestination = if (folderName != null) {
            require(RenamePolicy.isValid(folderName)) { "Enter a valid folder name" }
            require(resolveChild(canonicalDestination, destination, folderName) == null) {
                "That folder already exists. Choose another name."
            }
            resolveDirectory(canonicalDestination, destination, folderName)
        } else destination
        var extracted = 0
        var skipped = 0
        // Accumulates decompressed bytes across all entries, so the limit applies to the archive
        // as a whole.
        var total = 0L
        var entries = 0
        // If the resolver returns no stream, the chain yields null and reaches the "Cannot read
        // ZIP" error.
        c.contentResolver.openInputStream(source)?.let(::ZipInputStream)?.use { zip ->
            var e = zip.nextEntry
            while (e != null) {
                // Cancelling the coroutine stops work between entries and between buffer reads.
                coroutineContext.ensureActive()
                entries += 1
                require(entries <= MAX_ENTRIES) { "Archive exceeds 100,000 entries" }
                val entry = e
                val relative = segments(entry.name)
                progress(entry.name)
                var parent = rootDestination
                // Creates or reuses a folder for every segment except the last. Files whose
                // folders have no directory entry of their own still extract.
                relative.dropLast(1).forEach {
                    parent = resolveDirectory(canonicalDestination, parent, it)
                }
                if (entry.isDirectory) {
                    requireEmptyDirectory(zip)
                    resolveDirectory(canonicalDestination, parent, relative.last())
                } else if (resolveChild(canonicalDestination, parent, relative.last()) != null) {
                    // Existing file is kept; the entry is still drained so it counts toward the size limit.
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = zip.read(buffer)
                        if (read < 0) break
                        total += read.toLong()
                        require(total <= MAX_TOTAL_BYTES) {
                            "Archive exceeds extraction limit"
                        }
                    }
                    skipped += 1
                } else {
                    // Filesystem mode creates the file directly. If createNewFile returns false, a
                    // file appeared after the existence check, and extraction aborts.
                    val output = if (canonicalDestination != null) {
                        val file = File(requireNotNull(parent.uri.path), relative.last())
                        check(file.createNewFile()) { "File already exists" }
                        DocumentFile.fromFile(file)
                    } else {
                        // The MIME type is guessed from the lowercased extension. For example,
                        // "Photo.JPG" is looked up as "jpg". A missing or unknown extension falls
                        // back to application/octet-stream.
                        val mime = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(relative.last().substringAfterLast('.', "").lowercase())
                            ?: "application/octet-stream"
                        val created = parent.createFile(mime, relative.last())
                            ?: error("Cannot create ${relative.last()}")
                        // Providers may store a different name than requested. If renaming back
                        // fails, the new file is deleted and extraction aborts.
                        if (created.name != relative.last() && !created.renameTo(relative.last())) {
                            created.delete()
                            error("Provider cannot preserve the original filename")
                        }
                        created
                    }
                    // A partially written file is removed if anything below fails.
                    try {
                        // Files created directly on the filesystem are written with
                        // FileOutputStream. Anything else goes through the content resolver.
                        val stream = if (output.uri.scheme == "file") {
                            FileOutputStream(File(requireNotNull(output.uri.path)))
                        } else c.contentResolver.openOutputStream(output.uri, "")
                            ?: error("Cannot write file")
                        stream.use { out ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            while (true) {
                                coroutineContext.ensureActive()
                                val read = zip.read(buffer)
                                if (read < 0) break
                                total += read.toLong()
                                require(total <= MAX_TOTAL_BYTES) {
                                    "Archive exceeds 50 GB extraction limit"
                                }
                                out.write(buffer, 0, read)
                            }
                        }
                        zip.closeEntry()
                        extracted += 1
                        // Only files written to the filesystem are passed to the media scanner.
                        if (output.uri.scheme == "file") {
                            MediaScannerConnection.scanFile(
                                c, arrayOf(output.uri.path), null, null
                            )
                        }
                    } catch (throwable: Throwable) {
                        // Catching Throwable also covers cancellation and the size limit, so any
                        // interrupted copy removes its partial file before the error propagates.
                        output.delete()
                        throw throwable
                    }
                }
                // Skips any unread data of the current entry before asking for the next one.
                zip.closeEntry()
                e = zip.nextEntry
            }
        } ?: error("Cannot read ZIP")
        return Result(extracted, skipped)
    }
    private fun resolveChild(
        canonicalDestination: File?,
        parent: DocumentFile,
        name: String
    ): DocumentFile? {
        // Filesystem mode rejects a child whose canonical path differs from its absolute path,
        // such as a symbolic link. It also rejects a child that FileBrowser.within places outside
        // the canonical destination.
        if (canonicalDestination != null) {
            val child = File(requireNotNull(parent.uri.path), name)
            val canonicalChild = child.canonicalPath
            require(canonicalChild == child.absolutePath &&
                FileBrowser.within(canonicalChild, canonicalDestination.path)) {
                "Unsafe destination path"
            }
        }
        // Returns the existing child with this name, or null when there is none.
        return parent.findFile(name)
    }

    private fun resolveDirectory(
        canonicalDestination: File?,
        parent: DocumentFile,
        name: String
    ): DocumentFile {
        // Returns an existing directory as is, or creates a new one. An existing file with the
        // same name aborts extraction.
        val existing = resolveChild(canonicalDestination, parent, name)
        if (existing != null) {
            require(existing.isDirectory) { "A file blocks folder $name" }
            return existing
        }
        return parent.createDirectory(name) ?: error("Cannot create folder $name")
    }
}
