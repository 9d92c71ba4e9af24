/*
 * Sorts files by path string relative to the folder passed in.
 */
package app.iso.gk.notes

import java.io.File

import kotlin.Comparator

class ToolSyncDataPortableComparator2(private val folder: File) : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValuesBy(o1, o2) { it.relativeTo(folder).path }
}
