package app.iso.gk.utils

import java.io.File

/** Name checks for a destination folder that the app can reach through plain files. */
object DirectMoveNames {
    fun accessible(folder: File): Boolean = folder.isDirectory && folder.canWrite()

    /** Shared storage ignores case, so a name that differs only in case is taken too. */
    fun available(folder: File, name: String): Boolean {
        if (File(folder, name).exists()) return false
        return folder.list()?.none { it.equals(name, ignoreCase = true) } ?: true
    }
}
