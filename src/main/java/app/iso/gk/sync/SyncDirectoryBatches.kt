/*
 * Validates folder-batch directory paths and computes checkpoint changes for one directory.
 * `checkpointChanges` turns matching local and remote hashes into seen-updates, and turns
 * previously known direct children missing from both sides into removals. Paths in `skipped` are
 * left out of both.
 */
package app.iso.gk.sync

internal object SyncDirectoryBatches {
  /**
   * The empty string stands for the root. The split limit caps depth, so "a/b" counts as 2
   * segments.
   */
  fun valid(directory: String) =
      directory.isEmpty() || (SyncPlan.validPath(directory) && directory.split('/').size < 128)

  /** True when [path] is a valid direct child of [directory]. */
  fun direct(path: String, directory: String) =
      SyncPlan.validPath(path) && path.substringBeforeLast('/', "") == directory

  fun allowed(directory: String, options: SyncOptions) =
      valid(directory) && options.includesDirectory(directory)

  /** Computes seen-updates for matching hashes and removals of vanished direct children. */
  fun checkpointChanges(
      previousPaths: Sequence<String>,
      directory: String,
      local: Map<String, SyncPlan.Entry>,
      remote: Map<String, SyncPlan.Entry>,
      skipped: Set<String> = emptySet(),
      includedForRemoval: (String) -> Boolean,
  ): CheckpointChanges {
    // Throws IllegalArgumentException when any local or remote key is not a direct child of
    // `directory`.
    require(
        local.keys.all { direct(it, directory) } &&
            remote.keys.all { direct(it, directory) },
    ) {
      "Invalid folder batch"
    }
    val updates = buildMap {
      for ((path, entry) in local) {
        if (path !in skipped && entry.hash == remote[path]?.hash) {
          put(path, SyncPlan.Seen(entry.hash, entry.hash))
        }
      }
    }
    // A removal needs all of these: the old path is a direct child, it is absent from both maps,
    // and the caller's predicate accepts it.
    val removals =
        previousPaths
            .filter { path ->
              direct(path, directory) && path !in skipped &&
                  path !in local && path !in remote && includedForRemoval(path)
            }
            .toSet()
    return CheckpointChanges(updates, removals)
  }

  data class CheckpointChanges(
      val updates: Map<String, SyncPlan.Seen>,
      val removals: Set<String>,
  )
}
