/*
 * Resolves and checks folders that receive synced files, always working on canonical paths.
 * receiving and child throw IllegalArgumentException for an invalid name or when a non-folder
 * already sits at the target. duplicatedReceivingRoot detects a folder nested inside another
 * folder of the same name.
 */
package app.iso.gk.sync

import java.io.File
import java.io.IOException

object SyncDestination {
    fun validName(name: String): Boolean = validSyncFolderName(name)

    @Throws(IOException::class)
    fun receiving(selected: File, name: String): File {
        if (!validName(name)) throw IllegalArgumentException("Enter a valid folder name")
        val folder = selected.canonicalFile
        if (folder.exists() && !folder.isDirectory) throw IllegalArgumentException("The chosen location is not a folder")
        return when {
            // Selecting the receiving folder itself does not nest another receiving folder inside it.
            selectedIsReceivingFolder(folder.name, name) -> folder
            else -> child(folder, name)
        }
    }

    /**
     * Recognizes a `Name/Name` layout directly under [authorizedParent] and returns the outer
     * folder of the pair, or null when [current] does not match that layout.
     */
    @Throws(IOException::class)
    fun duplicatedReceivingRoot(current: File, authorizedParent: File): File? {
        val canonicalAuthorized = authorizedParent.canonicalFile
        val canonicalCurrent = current.canonicalFile
        val duplicatedContainer = canonicalCurrent.parentFile ?: return null
        // Also requires current to be canonical already, so a symlinked or ".."-containing path
        // never matches; for example, parent/Photos/Photos returns parent/Photos.
        val isCanonicalDuplicate = current.absoluteFile == canonicalCurrent &&
            duplicatedContainer.parentFile == canonicalAuthorized &&
            canonicalCurrent.name == duplicatedContainer.name &&
            validName(canonicalCurrent.name) &&
            duplicatedContainer.isDirectory
        return duplicatedContainer.takeIf { isCanonicalDuplicate }
    }

    @Throws(IOException::class)
    fun child(parent: File, name: String): File {
        if (!validName(name)) throw IllegalArgumentException("Enter a valid folder name")
        val root = parent.canonicalFile
        val folder = File(root, name).canonicalFile
        // Rejects the result whenever the name, once canonicalized, resolves outside root or
        // deeper than one level.
        if (folder.parentFile != root) throw IllegalArgumentException("The folder must be inside the chosen location")
        if (folder.exists() && !folder.isDirectory) throw IllegalArgumentException("A file already uses that folder name")
        return folder
    }
}
