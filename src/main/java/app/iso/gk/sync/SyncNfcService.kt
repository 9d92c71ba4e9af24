package app.iso.gk.sync

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/** Serves the armed invitation over host card emulation; nothing is sent before a successful SELECT. */
class SyncNfcService : HostApduService() {
    /**
     * Tracked per link and reset on deactivation, so each new tap must SELECT again.
     */
    private var selected = false

    override fun processCommandApdu(command: ByteArray, extras: Bundle?): ByteArray {
        // Read on every command, so an expiry or clear stops the remaining chunks.
        val payload = SyncNfcSession.bytes()
        if (command.contentEquals(SyncNfcProtocol.select)) {
            selected = payload != null
            if (selected) SyncNfcSession.selected()
            return SyncNfcProtocol.reply(command, payload)
        }
        return SyncNfcProtocol.reply(command, if (selected) payload else null)
    }

    override fun onDeactivated(reason: Int) { selected = false }
}
