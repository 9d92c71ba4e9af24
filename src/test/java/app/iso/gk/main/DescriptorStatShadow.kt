package app.iso.gk.main

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import app.iso.gk.sync.ConfinedFileNative
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit

/**
 * Descriptors for every test (robolectric.properties names this shadow): Robolectric's fstat stats
 * no file (mode 0) and its fcntl dup answers 0, so every open file looked like "not a regular file"
 * and the recycle bin's move recovery refused each move. A dup here opens the descriptor's file
 * again (a kernel descriptor through /proc/self/fd, or a handle of sync.ConfinedFileNative's table),
 * and fstat stats the file the descriptor is open on (even once moved or unlinked), in the form
 * Robolectric's lstat gives (no device or inode, whole seconds).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DescriptorStatShadow : ShadowLinux() {
    @Implementation
    public override fun fstat(fd: FileDescriptor): StructStat {
        val path = confined(number(fd)) ?: proc(number(fd))
        // A pinned folder (sync.ConfinedFileNative's handle) removed since stats with no links left, as the kernel's does.
        if (!Files.exists(path)) return StructStat(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        val file = Files.readAttributes(path, "unix:mode,size,lastModifiedTime")
        val modified = (file["lastModifiedTime"] as FileTime).to(TimeUnit.SECONDS)
        return StructStat(0, 0, file["mode"] as Int, 0, 0, 0, 0, file["size"] as Long, 0, modified, 0, 0, 0)
    }

    @Implementation
    fun fcntlInt(fd: FileDescriptor, cmd: Int, arg: Int): Int {
        if (cmd != OsConstants.F_DUPFD && cmd != OsConstants.F_DUPFD_CLOEXEC) return 0
        val path = confined(number(fd)) ?: proc(number(fd))
        if (Files.isDirectory(path)) return number(folder(path))
        return number(RandomAccessFile(path.toFile(), "r").also { opened.add(it) }.fd)
    }

    /** A folder opens as the kernel opens it (Robolectric's open takes files only): the view-only folder walks folders by descriptor. */
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (Files.isDirectory(Paths.get(path))) folder(Paths.get(path)) else super.open(path, flags, mode)

    /**
     * Reads and seeks go to the descriptor's file, as the kernel's do (Robolectric's native ones do nothing
     * and answer 0, as they still do for a descriptor that is not the kernel's).
     */
    @Implementation
    fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
        runCatching { FileInputStream(fd).read(bytes, offset, count).coerceAtLeast(0) }.getOrDefault(0)

    @Implementation
    fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long = runCatching {
        FileInputStream(fd).channel.run { position(offset + when (whence) { OsConstants.SEEK_CUR -> position(); OsConstants.SEEK_END -> size(); else -> 0L }).position() }
    }.getOrDefault(0L)

    /**
     * A write to a descriptor open only for reading fails with EBADF, as the kernel's does (Robolectric's
     * native write does nothing): the document renderer checks its descriptor so. Otherwise as Robolectric.
     */
    @Implementation
    fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int {
        val info = Paths.get("/proc/self/fdinfo/${number(fd)}").takeIf { Files.exists(it) } ?: return 0
        val flags = Files.readAllLines(info).first { it.startsWith("flags:") }.substringAfter(':').trim().toInt(8)
        if (flags and OsConstants.O_ACCMODE == OsConstants.O_RDONLY) throw ErrnoException("write", OsConstants.EBADF)
        return 0
    }

    private fun proc(fd: Int): Path = Paths.get("/proc/self/fd/$fd")

    private fun confined(fd: Int): Path? {
        val handles = ConfinedFileNative::class.java.getDeclaredField("handles").apply { isAccessible = true }.get(null) as Map<*, *>
        val handle = handles[fd] ?: return null
        return handle.javaClass.getMethod("getPath").apply { isAccessible = true }.invoke(handle) as Path
    }

    companion object {
        /** Descriptors handed out by dup stay open as long as the test runs, as a kernel dup would. */
        private val opened = mutableListOf<java.io.Closeable>()

        @JvmStatic
        fun number(fd: FileDescriptor): Int =
            FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)

        /** A kernel descriptor of [path], a folder: Java opens folders only as channels, whose descriptor is read through Unsafe. */
        @JvmStatic
        fun folder(path: Path): FileDescriptor {
            val channel = FileChannel.open(path, StandardOpenOption.READ).also { opened.add(it) }
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            return unsafe.getObject(channel, unsafe.objectFieldOffset(channel.javaClass.getDeclaredField("fd"))) as FileDescriptor
        }
    }
}

