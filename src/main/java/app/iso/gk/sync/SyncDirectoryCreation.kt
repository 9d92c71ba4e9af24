package app.iso.gk.sync

/** Pure, side-effect-free Sync policy for directory creation. */
internal object SyncDirectoryCreation {
  /** Operation name for directory creation. */
  const val operation = "createDirectory"

  /**
   * Modes that permit accepting directories sent by the peer.
   */
  fun allowsIncoming(mode: SyncPlan.Mode) =
      mode == SyncPlan.Mode.TWO_WAY ||
          mode == SyncPlan.Mode.UPLOAD ||
          mode == SyncPlan.Mode.MIRROR_UPLOAD ||
          mode == SyncPlan.Mode.BACKUP

  /**
   * Receiver-side defense: reject directory names outside the approved creation
   * policy.
   */
  fun requireIncoming(path: String, mode: SyncPlan.Mode, options: SyncOptions) {
    // Mirrors plan: deleteEmpty disables creation. The root (empty path) is never created.
    require(
        allowsIncoming(mode) && !options.deleteEmpty &&
            path.isNotEmpty() && SyncDirectoryBatches.allowed(path, options),
    ) {
      "Folder is outside the approved Sync policy"
    }
  }

  data class Plan(val local: List<String> = emptyList(), val remote: List<String> = emptyList())

  /**
   * Directory creation follows files only for policies already authorized to
   * add files in that direction. It never deletes source-side directories.
   */
  fun plan(
      mode: SyncPlan.Mode,
      options: SyncOptions,
      local: List<String>,
      remote: List<String>,
  ): Plan {
    /**
     * Either option yields an empty plan in both directions.
     */
    if (options.deleteEmpty || options.excludeSubfolders) return Plan()
    /**
     * Sets drop duplicates, so each directory is planned at most once, in first-seen order.
     */
    val localSet = local.toSet()
    val remoteSet = remote.toSet()
    return Plan(
        local =
            if (allowsIncoming(mode.forLocalDevice(true))) {
              remoteSet.filter { it !in localSet && SyncDirectoryBatches.allowed(it, options) }
            } else {
              emptyList()
            },
        remote =
            if (allowsIncoming(mode)) {
              localSet.filter { it !in remoteSet && SyncDirectoryBatches.allowed(it, options) }
            } else {
              emptyList()
            },
    )
  }
}
