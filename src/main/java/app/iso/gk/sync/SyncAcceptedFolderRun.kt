package app.iso.gk.sync

internal object SyncAcceptedFolderRun {

    const val STALE = "This pairing has changed or was already submitted. Use the folder’s Run button to run it again."

    // Strip control and bidi-override characters that can spoof trusted text,
    // then bound the length before it reaches UI.
    fun safeName(value: String, fallback: String): String {
        val cleaned = value.filter {
            !it.isISOControl() && it !in '\u202A'..'\u202E' && it !in '\u2066'..'\u2069'
        }.trim().take(160)
        return cleaned.ifBlank { fallback }
    }

    // A negative clock sample is clamped to zero.
    fun readyAt(now: Long): Long = now.coerceAtLeast(0L)

    // Among armed requests, the first one that is ready now wins; otherwise the
    // one with the earliest readiness time.
    fun next(candidates: List<Pending>, now: Long): Pending? {
        val requests = candidates.filter { it.armed }
        // Several ready requests tie at zero, so list order, not readyAt, picks among them.
        return requests.firstOrNull { it.waitMillis(now) == 0L }
            ?: requests.minByOrNull { it.readyAt }
    }

    data class Mapping(
        val folderId: String,
        val destination: String,
        val status: String,
        val version: String,
        val received: Boolean,
    ) {
        private val accepted: Boolean
            get() = !received && status == "accepted" &&
                folderId.isNotBlank() && destination.isNotBlank() && version.isNotBlank()

        // Only an accepted, not yet received mapping yields a pending run.
        fun pendingRun(armed: Boolean, readyAt: Long): Pending? = if (accepted) {
            Pending(folderId, version, armed, readyAt)
        } else {
            null
        }

        // The notice names the responding device and folder.
        fun pendingNotice(
            pending: Boolean,
            peerName: String,
            folderName: String,
        ): Notice? = if (pending && accepted) {
            val device = safeName(peerName, "Paired device")
            val folder = safeName(folderName, "Folder")
            Notice(folderId, version, "$device accepted the pairing for $folder.")
        } else {
            null
        }
    }

    data class Pending(
        val folderId: String,
        val version: String,
        val armed: Boolean,
        val readyAt: Long,
    ) {
        /**
         * Both times are clamped to zero first, so readyAt 5000 and now 3000 give 2000; once now
         * passes readyAt the wait stays 0, never negative.
         */
        fun waitMillis(now: Long): Long = (readyAt.coerceAtLeast(0L) - now.coerceAtLeast(0L)).coerceAtLeast(0L)
        /**
         * A manual claim ignores the wait, but every claim needs the version it was issued for, so
         * a changed pairing fails.
         */
        fun canClaim(expectedVersion: String, now: Long, automatic: Boolean): Boolean =
            armed && version == expectedVersion && (!automatic || waitMillis(now) == 0L)
    }

    data class Notice(
        val folderId: String,
        val version: String,
        val message: String,
    )
}
