/*
 * Resolves an item's none/favorite/pin mark by sync mode. One-way modes copy their source side,
 * backup modes prefer whichever side is set, and two-way compares both sides against the last
 * synced value.
 */
package app.iso.gk.sync

internal object SyncMarkPolicy {
    const val NONE = 0
    const val FAVORITE = 1
    const val PIN = 2

    fun merge(local: Int, remote: Int, previous: Int?, mode: SyncPlan.Mode): Int {
        require(local in NONE..PIN && remote in NONE..PIN && previous in listOf(null) + (NONE..PIN))
        return when (mode) {
            SyncPlan.Mode.UPLOAD, SyncPlan.Mode.MIRROR_UPLOAD -> local
            SyncPlan.Mode.BACKUP -> if (remote != NONE) remote else local
            SyncPlan.Mode.BACKUP_DOWNLOAD -> if (local != NONE) local else remote
            SyncPlan.Mode.TWO_WAY -> when {
                local == remote -> local
                // Example: previous 1, local 1 and remote 2 means only the remote side changed, so
                // 2 wins.
                previous != null && local == previous -> remote
                previous != null && remote == previous -> local
                local == NONE -> remote
                remote == NONE -> local
                // Both sides changed to different marks: settle on favorite.
                else -> FAVORITE
            }
            SyncPlan.Mode.DOWNLOAD, SyncPlan.Mode.MIRROR_DOWNLOAD -> remote
        }
    }
}
