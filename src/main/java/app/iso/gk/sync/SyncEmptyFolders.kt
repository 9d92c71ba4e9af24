/*
 * Removes a finished batch's folder if it is empty, then each parent in turn while removal
 * succeeds, stopping before the root. For example "a/b/c" can remove up to three folders, and the
 * count of removals is returned.
 */
package app.iso.gk.sync

internal object SyncEmptyFolders {
    fun clean(
        batch: String,
        options: SyncOptions,
        removeIfEmpty: (String) -> Boolean,
    ): Int {
        if (!options.deleteEmpty || options.excludeSubfolders || batch.isEmpty()) return 0
        require(SyncPlan.validPath(batch)) { "Invalid Sync folder batch" }
        if (!options.includesDirectory(batch)) return 0

        var directory = batch
        var deleted = 0
        while (directory.isNotEmpty() && removeIfEmpty(directory)) {
            deleted += 1
            directory = directory.substringBeforeLast('/', "")
        }
        return deleted
    }
}
