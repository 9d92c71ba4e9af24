/*
 * Adapts a SyncFolderRequests into a function that gives each folder its receiving-destination
 * binding.
 */
package app.iso.gk.sync

internal class SyncFolderRequestsEditDestination(
    private val receiver: SyncFolderRequests,
) : (SyncFolders.Folder) -> SyncReceivingDestination.Binding {
    override fun invoke(folder: SyncFolders.Folder): SyncReceivingDestination.Binding = receiver.binding(folder)
}
