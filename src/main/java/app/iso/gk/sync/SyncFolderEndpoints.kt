/*
 * Derives display roles for a folder pair's two endpoints from its transfer mode and from whether
 * the cloud side is this device. An unknown or blank mode name matches no SyncPlan.Mode, so the
 * label reads waiting and the first endpoint is local exactly when the cloud is local.
 */
package app.iso.gk.sync

class SyncFolderEndpoints private constructor(
    mode: String,
    private val cloudIsLocal: Boolean
) {
    data class Endpoint(
        val local: Boolean,
        val cloud: Boolean,
        val first: Boolean,
        val role: String
    )

    private val transfer = SyncPlan.Mode.entries.firstOrNull { it.name == mode }
    private val firstIsLocal = transfer?.localEndpointFirst(cloudIsLocal) ?: cloudIsLocal

    val modeLabel = transfer?.forLocalDevice(!cloudIsLocal)?.label
        ?: "Waiting for Cloud mode"
    val source: Endpoint get() = endpoint(first = true)
    val destination: Endpoint get() = endpoint(first = false)

    private fun endpoint(first: Boolean): Endpoint {
        val local = if (first) firstIsLocal else !firstIsLocal
        return Endpoint(
            local = local,
            cloud = local == cloudIsLocal,
            first = first,
            role = role(first)
        )
    }

    private fun role(first: Boolean) = when {
        transfer == SyncPlan.Mode.TWO_WAY && first -> "Sender / receiver"
        transfer == SyncPlan.Mode.TWO_WAY -> "Receiver / sender"
        first -> "Sender"
        else -> "Receiver"
    }

    companion object {
        fun savedFolder(
            mode: String,
            received: Boolean,
            modeKnown: Boolean = true
        ): SyncFolderEndpoints {
            // A received folder means the cloud is not local; modeKnown false blanks the mode, so
            // the label reads waiting.
            return SyncFolderEndpoints(if (modeKnown) mode else "", !received)
        }
    }
}
