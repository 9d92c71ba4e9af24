/*
 * Finds folders under a root that hold nothing, or only zero-length .nomedia markers, using a
 * depth-first walk on an explicit stack. scan pushes each folder twice: the first visit lists it
 * and pushes its subfolders, and the second visit comes after every subfolder is settled and
 * judges the folder against the set of proven-empty paths. current re-checks one candidate just
 * before it is acted on. combine merges the results of several roots into one.
 */
package app.iso.gk.utils

import java.io.File
import java.nio.file.Files
import java.util.ArrayDeque

/**
 * Pure, Android-free scanning for empty folders. It never follows links and proves a parent
 * is empty by requiring every descendant folder to be proven empty.
 */
object EmptyFolderScan {

    data class Candidate(
        val path: String,
        val marker: Boolean
    )

    data class Result(
        val root: String,
        val folders: List<Candidate>,
        val checked: Int,
        val skipped: Int
    )

    fun scan(
        root: File,
        markers: Boolean,
        allowed: (File) -> Boolean = { true },
        check: () -> Unit = {},
        progress: (Int) -> Unit = {}
    ): Result {
        if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) {
            throw IllegalArgumentException("Choose an accessible folder")
        }
        val canonicalRoot = root.canonicalFile
        // The Boolean is false on a folder's first visit and true once its subfolders have been
        // pushed beneath it.
        val stack = ArrayDeque<Pair<File, Boolean>>()
        val empty = HashSet<String>()
        val folders = mutableListOf<Candidate>()
        var checked = 0
        var skipped = 0
        stack.addLast(canonicalRoot to false)
        while (stack.isNotEmpty()) {
            check()
            val (directory, descendantsExpanded) = stack.removeLast()
            if (!allowed(directory) ||
                Files.isSymbolicLink(directory.toPath()) ||
                directory.canonicalPath != directory.path
            ) {
                skipped++
                continue
            }
            val listed = directory.listFiles()
            // Unreadable folders never enter the empty set, so none of their ancestors can be
            // proven empty.
            if (listed == null) {
                skipped++
                continue
            }
            if (!descendantsExpanded) {
                checked++
                if (checked > 100_000) {
                    throw IllegalArgumentException(
                        "Too many folders. Choose a smaller folder."
                    )
                }
                progress(checked)
                stack.addLast(directory to true)
                listed
                    .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
                    .forEach { stack.addLast(it to false) }
                continue
            }
            // For example, a folder whose only children are an already-proven-empty subfolder and
            // a zero-length .nomedia file counts as empty when markers is true; with markers
            // false, any file keeps it non-empty.
            val isEmpty = listed.all { child ->
                if (Files.isSymbolicLink(child.toPath())) return@all false
                if (child.isDirectory) empty.contains(child.path)
                else markers && marker(child)
            }
            if (!isEmpty) continue
            empty.add(directory.path)
            // The root can still be recorded as empty, but it is never offered as a candidate.
            if (directory != canonicalRoot) {
                folders.add(Candidate(directory.path, listed.any(::marker)))
            }
        }
        return Result(canonicalRoot.path, folders, checked, skipped)
    }

    /** Revalidates a candidate: returns its children if they are all markers, else null. */
    fun current(candidate: Candidate): List<File>? {
        val directory = File(candidate.path)
        return if (directory.isDirectory &&
            directory.canonicalPath == directory.path &&
            !Files.isSymbolicLink(directory.toPath())
        ) {
            val children = directory.listFiles()?.toList() ?: return null
            // Any subfolder, even an empty one, makes this return null. A candidate without the
            // marker flag passes only when it has no children at all.
            if (children.all {
                    !Files.isSymbolicLink(it.toPath()) && candidate.marker && marker(it)
                }
            ) {
                children
            } else {
                null
            }
        } else {
            null
        }
    }

    fun marker(f: File): Boolean =
        f.isFile && f.name == ".nomedia" && f.length() == 0L

    /** Merges several scan results, dropping the scanned roots and duplicate folders. */
    fun combine(results: List<Result>): Result {
        // Dropping every scanned root removes a folder that was the root of one scan even if it is
        // a candidate in another; distinctBy keeps the first copy of each path.
        val roots = results.mapTo(mutableSetOf()) { it.root }
        return Result(
            root = "",
            folders = results
                .flatMap { it.folders }
                .filter { it.path !in roots }
                .distinctBy { it.path },
            checked = results.sumOf { it.checked },
            skipped = results.sumOf { it.skipped }
        )
    }
}
