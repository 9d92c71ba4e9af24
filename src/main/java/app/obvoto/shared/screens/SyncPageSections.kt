/*
 * Fixes the order in which page sections are emitted by calling caller-supplied builders, so the
 * pages decide only how each section looks.
 */
package app.obvoto.shared.screens

fun <Peer> syncDevicesPageSections(
    peers: List<Peer>,
    deviceLimit: Int,
    connections: () -> Unit,
    localDevice: () -> Unit,
    heading: () -> Unit,
    pairedDevice: (Peer) -> Unit,
    pairing: () -> Unit,
    limitReached: () -> Unit,
) {
    connections()
    localDevice()
    heading()
    peers.forEach { peer -> pairedDevice(peer) }
    // Pairing is offered only below the limit: with deviceLimit 3, two peers show pairing and
    // three show limitReached. A limit of 0 always shows limitReached.
    if (peers.size < deviceLimit) pairing() else limitReached()
}

fun <Peer> syncFoldersPageSections(
    peers: List<Peer>,
    pendingRequests: () -> Unit,
    empty: () -> Unit,
    showRequestsWithoutPeers: Boolean = true,
    pairedDevice: (Peer) -> Unit,
) {
    // Requests are hidden only when there are no peers and showRequestsWithoutPeers is false.
    if (peers.isNotEmpty() || showRequestsWithoutPeers) pendingRequests()
    if (peers.isEmpty()) empty() else peers.forEach { peer -> pairedDevice(peer) }
}

fun <Folder> syncFolderDeviceSections(
    folders: List<Folder>,
    preferences: () -> Unit,
    empty: () -> Unit,
    folderCard: (Folder) -> Unit,
    actions: () -> Unit,
) {
    preferences()
    if (folders.isEmpty()) empty() else folders.forEach { folder -> folderCard(folder) }
    actions()
}
