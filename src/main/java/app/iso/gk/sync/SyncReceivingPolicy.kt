/*
 * Gates incoming sync data for a receiving folder by running checks in a fixed order, each of
 * which aborts by throwing. Peer permission runs first, then binding equality, cloud handoff, the
 * folder and category switches, the category set, the peer compatibility callback and, last,
 * approval.
 */
package app.iso.gk.sync

object SyncReceivingPolicy {
    /**
     * Data class equality compares all six fields, so a change in deletesInTwoWay alone also
     * counts as changed settings.
     */
    data class Binding(val destination: String, val options: SyncOptions, val mode: String,
        val revision: String, val tool: String, val deletesInTwoWay: Boolean = true)

    fun requireCurrent(expected: Binding?, current: Binding?, peerEnabled: Boolean, folderEnabled: Boolean,
        categoryEnabled: Boolean, expectedCategories: String, currentCategories: String,
        requirePeerCompatibility: () -> Unit, approved: Boolean, cloudBlocked: Boolean,
        currentEpoch: String, connectionEpoch: String) {
        SyncPeerPermission.requireAllowed(peerEnabled)
        /**
         * A null current is refused even when expected is null too.
         */
        if (current == null || current != expected) throw IllegalStateException("Folder settings changed; reconnect")
        SyncCloudHandoff.requireTransfer(cloudBlocked, currentEpoch, connectionEpoch)
        if (!folderEnabled) throw IllegalStateException("This folder sync is off on the receiving device")
        if (!categoryEnabled) throw IllegalStateException("This sync category is off on the receiving device")
        if (currentCategories != expectedCategories) throw IllegalStateException("Sync categories changed; reconnect")
        /**
         * The peer callback runs only after every local check has passed.
         */
        requirePeerCompatibility()
        if (!approved) throw IllegalStateException("The receiving device must accept this folder's sync type and destination first")
    }
}
