package app.iso.gk.sync

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Root-confined file operations for sync: every path is resolved under a pinned directory whose
 * device and inode must still match, component by component, never through a link. Handles are
 * numbers of this object's own table (a pinned directory or an open file), closed with [close].
 * A stat is [type (1 file, 2 directory, 3 other), size, mtime in ns, device, inode].
 */
object ConfinedFileNative {
    private sealed class Handle(val path: Path, val dev: Long, val ino: Long)
    private class Pinned(path: Path, dev: Long, ino: Long) : Handle(path, dev, ino)
    private class Opened(path: Path, dev: Long, ino: Long, val channel: FileChannel) : Handle(path, dev, ino)

    private val handles = ConcurrentHashMap<Int, Handle>()
    // Numbers far above the process's descriptors, so one is never taken for a kernel descriptor.
    private val next = AtomicInteger(0x40000000)

    private fun add(handle: Handle): Int = next.getAndIncrement().also { handles[it] = handle }

    private fun handle(fd: Int): Handle = handles[fd] ?: throw IOException("Bad file handle")

    private fun opened(fd: Int): FileChannel = (handle(fd) as? Opened)?.channel ?: throw IOException("Not an open file")

    private fun lstat(path: Path): LongArray? = try {
        val a = Files.readAttributes(path, "unix:mode,size,lastModifiedTime,dev,ino", LinkOption.NOFOLLOW_LINKS)
        val type = when ((a["mode"] as Int) and OsConstants.S_IFMT) {
            OsConstants.S_IFREG -> 1L
            OsConstants.S_IFDIR -> 2L
            else -> 3L
        }
        longArrayOf(type, a["size"] as Long, (a["lastModifiedTime"] as FileTime).to(TimeUnit.NANOSECONDS), a["dev"] as Long, a["ino"] as Long)
    } catch (e: NoSuchFileException) {
        null
    } catch (e: UnsupportedOperationException) {
        // Storage without the unix attribute view: the same values from lstat(2).
        try {
            val s = Os.lstat(path.toString())
            val type = when {
                OsConstants.S_ISREG(s.st_mode) -> 1L
                OsConstants.S_ISDIR(s.st_mode) -> 2L
                else -> 3L
            }
            longArrayOf(type, s.st_size, s.st_mtime * 1_000_000_000L, s.st_dev, s.st_ino)
        } catch (e: android.system.ErrnoException) {
            if (e.errno == OsConstants.ENOENT) null else throw IOException(e)
        }
    }

    private fun directory(path: String): Pair<Path, LongArray> {
        val dir = File(path).toPath()
        val stat = lstat(dir) ?: throw NoSuchFileException(path)
        if (stat[0] != 2L) throw IOException("Not a directory: $path")
        return dir to stat
    }

    /** The root, checked to be the same directory that was pinned. */
    private fun root(root: String, dev: Long, ino: Long): Path {
        val (dir, stat) = directory(root)
        if (stat[3] != dev || stat[4] != ino) throw IOException("Sync folder was replaced")
        return dir
    }

    private fun parts(relative: String): List<String> {
        if (relative.isEmpty()) return emptyList()
        val parts = relative.split('/')
        if (parts.any { it.isEmpty() || it == "." || it == ".." || '\u0000' in it }) throw IOException("Invalid relative path")
        return parts
    }

    /** [relative] under the root; each parent must be a real directory, [create] makes missing ones. */
    private fun resolve(root: String, dev: Long, ino: Long, relative: String, create: Boolean = false): Path {
        var current = root(root, dev, ino)
        val parts = parts(relative)
        parts.dropLast(1).forEach { name ->
            current = current.resolve(name)
            var stat = lstat(current)
            if (stat == null && create) {
                try { Files.createDirectory(current) } catch (ignored: FileAlreadyExistsException) {}
                stat = lstat(current)
            }
            if (stat == null) throw NoSuchFileException(current.toString())
            if (stat[0] != 2L) throw IOException("Links and files are not allowed in a sync path")
        }
        return parts.lastOrNull()?.let(current::resolve) ?: current
    }

    private fun openFile(path: Path, vararg options: StandardOpenOption): Int {
        val before = lstat(path)
        if (before != null && before[0] != 1L) throw IOException("Not a regular file")
        val all: Set<OpenOption> = options.toSet<OpenOption>() + LinkOption.NOFOLLOW_LINKS
        val channel = FileChannel.open(path, all)
        try {
            val stat = lstat(path) ?: throw NoSuchFileException(path.toString())
            if (stat[0] != 1L || before != null && (before[3] != stat[3] || before[4] != stat[4])) throw IOException("File changed while opening")
            return add(Opened(path, stat[3], stat[4], channel))
        } catch (e: Throwable) {
            channel.close()
            throw e
        }
    }

    /** Holds the directory [path] for the calls that name it by device and inode. */
    fun pin(path: String): Int {
        val (dir, stat) = directory(path)
        return add(Pinned(dir, stat[3], stat[4]))
    }

    fun anchor(path: String): LongArray = directory(path).second

    /** The stat of an open handle; an open file that is no longer at its path keeps only its own size and identity. */
    fun info(fd: Int): LongArray {
        val h = handle(fd)
        val stat = lstat(h.path)
        if (stat != null && stat[3] == h.dev && stat[4] == h.ino) {
            if (h is Opened) stat[1] = h.channel.size()
            return stat
        }
        if (h is Opened) return longArrayOf(1L, h.channel.size(), 0L, h.dev, h.ino)
        throw IOException("Pinned folder was replaced")
    }

    fun ensureDirectory(root: String, dev: Long, ino: Long, relative: String) {
        val path = resolve(root, dev, ino, relative, create = true)
        if (lstat(path) == null) {
            try { Files.createDirectory(path) } catch (ignored: FileAlreadyExistsException) {}
        }
        if (lstat(path)?.get(0) != 2L) throw IOException("Not a directory: $relative")
    }

    fun stat(root: String, dev: Long, ino: Long, relative: String): LongArray? =
        try { lstat(resolve(root, dev, ino, relative)) } catch (e: NoSuchFileException) { null }

    fun list(root: String, dev: Long, ino: Long, relative: String): Array<String> {
        val path = resolve(root, dev, ino, relative)
        if (lstat(path)?.get(0) != 2L) throw IOException("Not a directory: $relative")
        return Files.list(path).use { entries -> entries.map { it.fileName.toString() }.toList().toTypedArray() }
    }

    /** Opens a regular file; for writing it is created (with its folders) when missing. */
    fun open(root: String, dev: Long, ino: Long, relative: String, write: Boolean): Int =
        if (write) openFile(resolve(root, dev, ino, relative, create = true), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE)
        else openFile(resolve(root, dev, ino, relative), StandardOpenOption.READ)

    /** Creates a new file; fails when anything is at that path. */
    fun openExclusive(root: String, dev: Long, ino: Long, relative: String): Int =
        openFile(resolve(root, dev, ino, relative, create = true), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)

    fun close(fd: Int) {
        (handles.remove(fd) as? Opened)?.channel?.close()
    }

    /** A second name and the removal of the first: never replaces, and fails where links can't be made. */
    private fun link(source: Path, target: Path): Boolean {
        if (lstat(source)?.get(0) != 1L) throw IOException("Not a regular file")
        try {
            Files.createLink(target, source)
        } catch (e: FileAlreadyExistsException) {
            throw e
        } catch (e: IOException) {
            return false
        } catch (e: UnsupportedOperationException) {
            return false
        }
        Files.delete(source)
        return true
    }

    /** Moves [source] to [target] in one step without replacing; false where the storage can't. */
    fun tryPublish(root: String, dev: Long, ino: Long, source: String, target: String): Boolean =
        link(resolve(root, dev, ino, source), resolve(root, dev, ino, target, create = true))

    fun move(root: String, dev: Long, ino: Long, source: String, target: String) {
        val from = resolve(root, dev, ino, source)
        val to = resolve(root, dev, ino, target, create = true)
        if (!link(from, to)) {
            if (lstat(to) != null) throw FileAlreadyExistsException(target)
            Files.move(from, to)
        }
    }

    /** Moves a file out of the root into the checked folder [destination]; false across storages. */
    fun moveTo(root: String, dev: Long, ino: Long, source: String, destination: String, destinationDev: Long, destinationIno: Long, name: String): Boolean {
        val from = resolve(root, dev, ino, source)
        val into = root(destination, destinationDev, destinationIno)
        parts(name).singleOrNull() ?: throw IOException("Invalid name")
        return link(from, into.resolve(name))
    }

    fun remove(root: String, dev: Long, ino: Long, relative: String, directory: Boolean) {
        if (relative.isEmpty()) throw IOException("The sync folder itself can't be removed")
        val path = resolve(root, dev, ino, relative)
        val stat = lstat(path) ?: throw NoSuchFileException(relative)
        if ((stat[0] == 2L) != directory) throw IOException(if (directory) "Not a directory" else "Is a directory")
        Files.delete(path)
    }

    fun size(fd: Int): Long = opened(fd).size()

    fun read(fd: Int, offset: Long, length: Int): ByteArray {
        val channel = opened(fd)
        val buffer = ByteBuffer.allocate(length)
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, offset + buffer.position()) < 0) break
        }
        return buffer.array().copyOf(buffer.position())
    }

    fun write(fd: Int, offset: Long, bytes: ByteArray) {
        val channel = opened(fd)
        val buffer = ByteBuffer.wrap(bytes)
        while (buffer.hasRemaining()) channel.write(buffer, offset + buffer.position())
    }

    fun sync(fd: Int) {
        when (val h = handle(fd)) {
            is Opened -> h.channel.force(true)
            is Pinned -> FileChannel.open(h.path, StandardOpenOption.READ).use { it.force(true) }
        }
    }

    /**
     * Publishes the staged folder [stageName] (the one [ownedFd] holds) as [targetName] in another
     * held folder, without replacing anything there.
     */
    fun publishDirectory(stageParentFd: Int, stageName: String, ownedFd: Int, targetParentFd: Int, targetName: String) {
        val stageParent = handle(stageParentFd) as? Pinned ?: throw IOException("Not a folder handle")
        val targetParent = handle(targetParentFd) as? Pinned ?: throw IOException("Not a folder handle")
        val owned = handle(ownedFd)
        info(stageParentFd); info(targetParentFd)
        val stage = stageParent.path.resolve(parts(stageName).single())
        val stat = lstat(stage) ?: throw NoSuchFileException(stage.toString())
        if (stat[0] != 2L || stat[3] != owned.dev || stat[4] != owned.ino) throw IOException("Staged folder changed")
        val target = targetParent.path.resolve(parts(targetName).single())
        if (lstat(target) != null) throw FileAlreadyExistsException(target.toString())
        Files.move(stage, target)
    }
}
