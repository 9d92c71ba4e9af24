/*
 * Derives a transfer direction from a sync state. Inactive states give NONE, and an explicit
 * "send" or "receive" value wins. Otherwise, a transferring UPLOAD or DOWNLOAD file trace decides
 * by which end is local. Each entry carries its display label.
 */
package app.iso.gk.sync

enum class SyncTransferDirection(val label: String) {
    NONE("Preparing"),
    SEND("Sending"),
    RECEIVE("Receiving");

    companion object {
        fun from(state: SyncActivity.State): SyncTransferDirection {
            if (!state.active) return NONE
            when (state.transferDirection) {
                "send" -> return SEND
                "receive" -> return RECEIVE
            }
            val trace = state.fileTrace ?: return NONE
            if (trace.status != "Transferring" || trace.operation !in setOf("UPLOAD", "DOWNLOAD")) {
                return NONE
            }
            return when {
                trace.sourceLocal && !trace.destinationLocal -> SEND
                trace.destinationLocal && !trace.sourceLocal -> RECEIVE
                else -> NONE
            }
        }
    }
}
