/*
 * Decides whether a move or copy into a destination may go ahead despite mirror-sync risks,
 * looping until no unaccepted risk remains, the user declines, prompting is not allowed, or the
 * transfer is stopped. Sync settings are reloaded only when the store revision changes, and
 * accepted risks are kept on the instance between calls.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncMirrorDestination
import org.json.JSONObject
import java.io.File

internal class MirrorMoveConsent {
    /**
     * Keys are "transfer:signature", so an acceptance covers only that transfer id: "7:abc" does
     * not silence risk abc for transfer 8.
     */
    private val accepted = mutableSetOf<String>()
    private var settings = JSONObject()
    /**
     * Long.MIN_VALUE makes the first pass load settings unless the store revision is exactly that
     * value.
     */
    private var revision = Long.MIN_VALUE

    suspend fun allow(
        c: Context,
        transfer: Long,
        name: String,
        sourceFolder: String,
        destination: String,
        copy: Boolean,
        canPrompt: Boolean,
    ): Boolean {
        // Rename dentro lo stesso genitore non sposta lo snapshot da un percorso a un altro.
        if (!copy && File(sourceFolder).canonicalPath == File(destination).canonicalPath) return true
        DeviceSync.init(c)
        // Risks are recomputed after each acceptance, since settings may have changed meanwhile.
        while (!TransferProgress.shouldStop(transfer)) {
            val current = DeviceSync.store.revision()
            if (current != revision) {
                settings = DeviceSync.config(c)
                revision = current
            }
            val risks = SyncMirrorDestination.risks(settings, destination, name)
                .filterNot { "$transfer:${it.signature}" in accepted }
            if (risks.isEmpty()) return true
            if (!canPrompt) return false
            val decision = TransferConflicts.ask(
                TransferConflicts.Request(
                    transfer = transfer,
                    name = name,
                    0L,
                    0L,
                    0L,
                    0L,
                    copyOnly = copy,
                    targetPath = destination,
                    mirrorWarnings = risks.map { it.label },
                ),
            )
            // Any answer other than ACCEPT_MIRROR refuses the transfer.
            if (decision.action != TransferConflicts.Action.ACCEPT_MIRROR) return false
            accepted += risks.map { "$transfer:${it.signature}" }
        }
        return false
    }
}
