/*
 * Wraps a root directory so that every file operation goes to ConfinedFileNative together with the
 * root path and the device and inode read once from a descriptor pinned at construction.
 * Construction pins the root, reads its info and releases the pin if that read throws. Every
 * public call checks first that the object is still open. close releases the pin once, and any
 * later call throws IllegalStateException.
 */
package app.iso.gk.sync

import java.io.Closeable
import java.io.File
import java.io.IOException

/** Root-bound file access whose handles are opened relative to a kernel-pinned directory. */
class ConfinedFileAccess(root: File) : Closeable {
    private val path = root.path
    /**
     * handle owns the pinned directory, and closing handle releases it.
     */
    private val handle = ConfinedFileNative.pin(path).let { pinned ->
        object : Closeable { val fd = pinned; override fun close() = ConfinedFileNative.close(pinned) }
    }
    // Identity (device, inode) of the pinned directory, read from the held descriptor.
    // The descriptor is closed again if that lookup fails.
    private val anchor = try {
        ConfinedFileNative.info(handle.fd)
    } catch (t: Throwable) {
        handle.close()
        throw t
    }
    /**
     * Only these two entries of the info array are kept, and every confined call passes them along
     * with path.
     */
    private val device = anchor[3]
    private val inode = anchor[4]
    private var closed = false

    /**
     * check throws IllegalStateException with this message, so no native call runs after close.
     */
    private fun requireOpen() = check(!closed) { "Sync folder access is closed" }

    override fun close() {
        // The flag makes close idempotent, so a second call does not release the pinned descriptor
        // again.
        if (!closed) {
            closed = true
            handle.close()
        }
    }

    fun ensureDirectory(relative: String) {
        requireOpen()
        ConfinedFileNative.ensureDirectory(path, device, inode, relative)
    }

    fun stat(relative: String): LongArray? {
        requireOpen()
        return ConfinedFileNative.stat(path, device, inode, relative)
    }

    fun list(relative: String): List<String> {
        requireOpen()
        return ConfinedFileNative.list(path, device, inode, relative).toList()
    }

    /**
     * The descriptor passed to action is closed in finally even if action throws. It must not be
     * used after action returns.
     */
    fun <T> opened(relative: String, write: Boolean = false, action: (Int) -> T): T {
        requireOpen()
        val opened = ConfinedFileNative.open(path, device, inode, relative, write)
        try {
            return action(opened)
        } finally {
            ConfinedFileNative.close(opened)
        }
    }

    /**
     * This uses the same close-in-finally pattern as opened, but the descriptor comes from
     * openExclusive.
     */
    fun <T> createExclusive(relative: String, action: (Int) -> T): T {
        requireOpen()
        val opened = ConfinedFileNative.openExclusive(path, device, inode, relative)
        try {
            return action(opened)
        } finally {
            ConfinedFileNative.close(opened)
        }
    }

    fun tryPublish(source: String, target: String): Boolean {
        requireOpen()
        return ConfinedFileNative.tryPublish(path, device, inode, source, target)
    }

    fun remove(relative: String, directory: Boolean = false) {
        requireOpen()
        ConfinedFileNative.remove(path, device, inode, relative, directory)
    }

    @Throws(IOException::class)
    fun moveTo(source: String, destination: File): Boolean {
        requireOpen()
        // The destination's parent must already be in canonical form.
        val canonicalParent = destination.parentFile!!.canonicalFile
        // A parent whose absolute form is not canonical fails here before any native move. For
        // example, /a/../b/x has the absolute parent /a/../b but the canonical parent /b, so check
        // throws IllegalStateException.
        check(destination.parentFile!!.absoluteFile == canonicalParent) { "Recycle destination changed" }
        // Entries 3 and 4 of this result are passed for the destination's parent, in the same way
        // as the root's.
        val destinationAnchor = ConfinedFileNative.anchor(canonicalParent.path)
        return ConfinedFileNative.moveTo(
            path,
            device,
            inode,
            source,
            canonicalParent.path,
            destinationAnchor[3],
            destinationAnchor[4],
            destination.name
        )
    }

    fun move(source: String, target: String) {
        requireOpen()
        ConfinedFileNative.move(path, device, inode, source, target)
    }
}
