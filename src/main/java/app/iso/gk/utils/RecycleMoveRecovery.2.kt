package app.iso.gk.utils

import android.os.ParcelFileDescriptor

import app.iso.gk.sync.ConfinedFileAccess

import java.io.File

/**
 * checkNotNull throws IllegalStateException when the file has no parent. fromFd duplicates the
 * descriptor, so the result stays valid after use closes the access.
 */
fun pinRecoveryFile(file: File): ParcelFileDescriptor {
    val parent = checkNotNull(file.parentFile)
    return ConfinedFileAccess(parent).use { access ->
        access.opened(file.name) { fd -> ParcelFileDescriptor.fromFd(fd) }
    }
}
