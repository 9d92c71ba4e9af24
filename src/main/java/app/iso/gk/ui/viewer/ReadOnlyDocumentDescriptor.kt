/*
 * Decides whether a file descriptor refers to a regular file opened without write access. It
 * returns false for invalid or non-regular descriptors and rethrows any other errno failure.
 */
package app.iso.gk.ui.viewer

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.io.InterruptedIOException

object ReadOnlyDocumentDescriptor {
    @Throws(ErrnoException::class, InterruptedIOException::class)
    fun check(fd: FileDescriptor): Boolean {
        if (!fd.valid()) return false
        // Pipes, sockets and directories return false before the write probe.
        if (!OsConstants.S_ISREG(Os.fstat(fd).st_mode)) return false
        // A zero-length write fails with EBADF only when the descriptor is not writable.
        return try {
            Os.write(fd, ByteArray(1), 0, 0)
            // A successful zero-length write means the descriptor is writable.
            false
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.EBADF) true else throw error
        }
    }
}
