package app.iso.gk.utils

/** Declarative automatic organizer rule. A blank keyword with allFiles=true moves every new file. */
data class AutoOrganizeRule(
    val id: String,
    val source: String,
    val keyword: String,
    val destination: String,
    val enabled: Boolean = true,
    val createdSeconds: Long = System.currentTimeMillis() / 1000,
    val runExisting: Boolean = false,
    val includeSubfolders: Boolean = false,
    val allFiles: Boolean = false,
    /** Folders that should never be auto-organized. */
    val excludedFolders: List<String> = emptyList(),
) {
    fun matches(folder: String, name: String, added: Long): Boolean {
        // Never reprocess files that the recycle path policy excludes from organizing.
        if (RecyclePathPolicy.excludesFromOrganizer(folder, name)) return false
        if (name.equals(".nomedia", true)) return false
        if (!enabled || (!allFiles && keyword.isBlank()) || source.trimEnd(*charArrayOf()) == destination.trimEnd(*charArrayOf())) return false
        if (excludes(folder) || !covers(folder)) return false
        val target = destination.trimEnd(*charArrayOf())
        if (folder.trimEnd(*charArrayOf()) == target) return false
        // Prevent moved destination files from re-entering a destination nested in its own source rule.
        if (within(destination, source) && within(folder, destination)) return false
        return (allFiles || name.contains(keyword.trim(), true)) && (runExisting || added > createdSeconds)
    }

    fun excludes(folder: String): Boolean = excludedFolders.any { it.isNotBlank() && within(folder, it) }

    fun covers(folder: String): Boolean =
        folder.trimEnd(*charArrayOf()) == source.trimEnd(*charArrayOf()) || (includeSubfolders && within(folder, source))

    companion object {
        fun within(folder: String, root: String): Boolean {
            return folder.trimEnd(*charArrayOf()) == root.trimEnd(*charArrayOf()) ||
                folder.startsWith(root.trimEnd(*charArrayOf()) + "/")
        }

        /** Remove roots already covered by another rule that includes subfolders. */
        fun scanRoots(rules: List<AutoOrganizeRule>): List<String> {
            val originals = rules.map { it.source.trimEnd(*charArrayOf()) }.distinct()
            return originals.filter { s -> rules.none { it.includeSubfolders && it.source.trimEnd(*charArrayOf()) != s && it.covers(s) } }
        }
    }
}
