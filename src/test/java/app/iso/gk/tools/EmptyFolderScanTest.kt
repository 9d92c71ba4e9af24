package app.iso.gk.tools

import app.iso.gk.utils.EmptyFolderScan
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The scan the empty-folders cleanup rests on: only folders proven empty are offered. */
class EmptyFolderScanTest {
    @Test
    fun onlyFoldersProvenEmptyAreOfferedAndRecheckedBeforeRecycling() {
        val root = Files.createTempDirectory("trip").toFile()
        File(root, "a/b/c").mkdirs()
        File(root, "kept").mkdirs(); File(root, "kept/photo.jpg").writeText("x")
        File(root, "marked").mkdirs(); File(root, "marked/.nomedia").createNewFile()
        File(root, "linked").mkdirs(); Files.createSymbolicLink(File(root, "linked/to-photo").toPath(), File(root, "kept/photo.jpg").toPath())
        fun found(markers: Boolean) = EmptyFolderScan.scan(root, markers).folders.map { File(it.path).relativeTo(root.canonicalFile).path }.toSet()
        // A parent counts only once every subfolder is proven empty; files and links keep a folder.
        assertEquals(setOf("a", "a/b", "a/b/c"), found(markers = false))
        assertEquals(setOf("a", "a/b", "a/b/c", "marked"), found(markers = true))
        // A folder that gained a file since the scan is no longer recycled.
        val candidate = EmptyFolderScan.scan(root, false).folders.first { it.path.endsWith("/c") }
        File(candidate.path, "new.jpg").writeText("y")
        assertNull(EmptyFolderScan.current(candidate))
        root.deleteRecursively()
    }
}
