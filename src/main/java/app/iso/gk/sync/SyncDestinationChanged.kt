/*
 * Exception carrying the destination mismatch text, also embedded in its message.
 */
package app.iso.gk.sync

class SyncDestinationChanged(
    val mismatch: String
) : IllegalStateException("Sync destination changed: $mismatch")
