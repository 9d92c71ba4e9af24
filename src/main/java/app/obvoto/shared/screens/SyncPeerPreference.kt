/*
 * Sync preference options; description rephrases each option with the peer name, e.g. "Enable sync
 * with Tablet".
 */
package app.obvoto.shared.screens

enum class SyncPeerPreference(val label: String) {
    ENABLED("Enable device sync"),
    WHEN_APP_OPENS("Sync when app opens");

    fun description(peerName: String): String = when (this) {
        ENABLED -> "Enable sync with $peerName"
        WHEN_APP_OPENS -> "Sync when app opens with $peerName"
    }
}
