/*
 * Runs a two-device handoff that moves which side holds Cloud for a folder pair. The origin sends
 * OFFER, and the receiver turns it into PENDING through admitOffer or receivedOffer. The user
 * answers with respond, and peerUpdate then moves each side through ACCEPTED, COMMIT and DONE as
 * it sees the other side's phase. Identity and SavedMapping checks stop the change if the pair,
 * epoch or Cloud side shifts mid-request. Callers pass the current time in as now.
 */
package app.iso.gk.sync

/**
 * Pure state machine for consent-gated Cloud ownership changes.
 */
object SyncCloudHandoff {
    /**
     * Ten minutes. reviewDeadline caps deadlines at this, and receivedOffer admits expiries up to
     * this plus clockSkewMs ahead, 630000 ms in all.
     */
    const val approvalWindowMs = 10 * 60 * 1_000L
    private const val clockSkewMs = 30_000L

    /**
     * Requires the 8-4-4-4-12 hex group layout, and matches() needs the whole string to fit, not
     * just a substring.
     */
    private val requestId =
        Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

    enum class Phase(val wire: String) {
        OFFER("offer"),
        PENDING("pending"),
        ACCEPTED("accepted"),
        COMMIT("commit"),
        DONE("done"),
        DECLINED("declined");

        companion object {
            /**
             * Unknown wire strings yield null, which the phase checks below treat as no active
             * request.
             */
            fun read(wire: String): Phase? = entries.firstOrNull { it.wire == wire }
        }
    }

    data class Identity(val folder: String, val remote: String, val base: String, val cloudHere: Boolean) {
        /**
         * Gives the same request as seen from the other device: folder and remote swap, base is
         * shared and cloudHere flips.
         */
        fun reversed() = Identity(remote, folder, base, !cloudHere)
        fun requireMatch(updated: Identity) {
            if (this != updated) throw IllegalStateException("Cloud request identity changed")
        }
    }

    data class SavedMapping(val folder: String, val remote: String, val epoch: String, val received: Boolean, val accepted: Boolean) {
        /**
         * A blank stored remote never matches, even when the identity's remote is also blank.
         */
        fun matches(identity: Identity) = folder == identity.folder &&
            remote.isNotBlank() && remote == identity.remote

        /**
         * received must equal identity.cloudHere, the same side rule requireProposal checks when a
         * change is proposed.
         */
        fun allowsChange(identity: Identity) =
            matches(identity) && accepted && epoch == identity.base && received == identity.cloudHere

        fun requireChange(identity: Identity) {
            if (!allowsChange(identity)) {
                throw IllegalStateException("Folder mapping or Cloud changed; review a new request")
            }
        }
    }

    /**
     * received is the opposite of cloudHere. A scheduleHours outside 0..24 makes require throw
     * before the Int conversion. Delete sync is on only for TWO_WAY, and the last three flags are
     * always false.
     */
    class CommittedMapping(identity: Identity, val mode: SyncPlan.Mode, target: Policy, now: Long) {
        val cloudHere: Boolean = identity.cloudHere
        val received: Boolean = !cloudHere
        val options: SyncOptions = target.options
        val connection: String = target.connection
        val scheduleHours: Int = target.scheduleHours.also {
            require(it in 0L..24L)
        }.toInt()
        /**
         * Computed once from the now passed at construction.
         */
        val nextScheduledAt: Long = SyncScheduleRules.nextAfter(now, scheduleHours)
        val deleteSync: Boolean = mode == SyncPlan.Mode.TWO_WAY
        val useDefaults: Boolean = false
        val autoRunOnAcceptance: Boolean = false
        val trustedCloud: Boolean = false
    }

    data class Policy(
        val options: SyncOptions,
        val scheduleHours: Long,
        val connection: String
    )

    data class Transition(val next: Phase, val applyMapping: Boolean = false)

    fun requireRequestId(id: String) {
        require(requestId.matches(id)) { "Invalid Cloud request ID" }
    }

    fun requireProposal(
        mapping: SavedMapping,
        cloudHere: Boolean,
        supportsHandoff: Boolean,
        pending: Boolean
    ) {
        // The checks run in this order, so the first one that fails decides which message the user
        // sees.
        if (!supportsHandoff) {
            throw IllegalStateException("Update and refresh the paired device before changing Cloud")
        }
        if (!mapping.accepted || mapping.remote.isBlank()) {
            throw IllegalStateException("Accept this folder pair before changing Cloud")
        }
        if (pending) {
            throw IllegalStateException("A Cloud change is already waiting for this folder")
        }
        if (mapping.received != cloudHere) {
            throw IllegalStateException("That device is already Cloud for this folder")
        }
    }

    /**
     * Returns null when the offer is not for this mapping. Otherwise, a mapping that no longer
     * allows the change, or busy(), counts as a conflict and gives DECLINED. busy() runs only when
     * allowsChange passes.
     */
    fun admitOffer(
        mapping: SavedMapping,
        identity: Identity,
        phase: Phase?,
        origin: Boolean,
        expires: Long,
        now: Long,
        busy: () -> Boolean
    ) = if (mapping.matches(identity)) receivedOffer(
        phase, origin, expires, now,
        conflicts = { !mapping.allowsChange(identity) || busy() }
    ) else null

    fun requirePolicy(
        currentMethod: String,
        currentOptions: SyncOptions,
        originalMethod: String,
        original: Policy,
        targetMethod: String,
        target: Policy,
        tool: String,
        supportsConnection: (String) -> Boolean
    ) {
        // Stops the request if the folder's method or options changed since the request was built.
        if (originalMethod != currentMethod || original.options != currentOptions) {
            throw IllegalStateException("Folder settings changed; review a new Cloud request")
        }
        // valueOf throws IllegalArgumentException for a name that is not a Mode.
        val method = SyncPlan.Mode.valueOf(targetMethod)
        require(tool.isBlank() || method == SyncPlan.Mode.TWO_WAY) {
            "Tools use two-way sync"
        }
        // Both policies must pass. A blank connection skips supportsConnection entirely.
        listOf(original, target).forEach {
            require(it.scheduleHours in 0L..24L) { "Invalid Sync schedule" }
            require(it.connection.isBlank() || supportsConnection(it.connection)) {
                "Choose a connection supported on both devices"
            }
        }
        require(target.options.nameFilter.length <= 4_096)
    }

    /**
     * With now=0 and expires=900000, the result is 600000; an earlier expiry is kept as is.
     */
    fun reviewDeadline(expires: Long, now: Long) =
        minOf(expires, now + approvalWindowMs)

    /**
     * Flips the direction for the new Cloud side, and two-way stays as it is. For example,
     * MIRROR_UPLOAD becomes MIRROR_DOWNLOAD.
     */
    fun reverseMethod(mode: SyncPlan.Mode): SyncPlan.Mode = when (mode) {
        SyncPlan.Mode.TWO_WAY -> SyncPlan.Mode.TWO_WAY
        SyncPlan.Mode.UPLOAD -> SyncPlan.Mode.DOWNLOAD
        SyncPlan.Mode.DOWNLOAD -> SyncPlan.Mode.UPLOAD
        SyncPlan.Mode.MIRROR_UPLOAD -> SyncPlan.Mode.MIRROR_DOWNLOAD
        SyncPlan.Mode.MIRROR_DOWNLOAD -> SyncPlan.Mode.MIRROR_UPLOAD
        SyncPlan.Mode.BACKUP -> SyncPlan.Mode.BACKUP_DOWNLOAD
        SyncPlan.Mode.BACKUP_DOWNLOAD -> SyncPlan.Mode.BACKUP
    }

    /**
     * OFFER and PENDING block only until expiry, while ACCEPTED and COMMIT block regardless of
     * time. DONE, DECLINED and null never block.
     */
    fun blocksTransfer(phase: Phase?, expires: Long, now: Long) = when (phase) {
        Phase.OFFER, Phase.PENDING -> expires > now
        Phase.ACCEPTED, Phase.COMMIT -> true
        else -> false
    }

    fun requireTransfer(blocked: Boolean, mappingEpoch: String, connectionEpoch: String) {
        if (blocked) throw IllegalStateException("Finish the Cloud change before starting this folder")
        if (mappingEpoch != connectionEpoch) throw IllegalStateException("Cloud changed; reconnect before running sync")
    }

    /**
     * Only the receiving side reviews, and only while the request is PENDING and unexpired.
     */
    fun needsReview(origin: Boolean, phase: Phase?, expires: Long, now: Long) =
        !origin && phase == Phase.PENDING && expires > now

    fun receivedOffer(
        phase: Phase?,
        origin: Boolean,
        expires: Long,
        now: Long,
        conflicts: () -> Boolean
    ): Phase? {
        if (origin || phase != Phase.OFFER) return null
        // The expiry must lie in the future, at most one approval window plus clock skew ahead.
        if (!conflicts() && expires in now + 1..now + approvalWindowMs + clockSkewMs) return Phase.PENDING
        return Phase.DECLINED
    }

    fun respond(
        origin: Boolean,
        phase: Phase?,
        expires: Long,
        now: Long,
        accept: Boolean
    ): Phase {
        // Accepting and declining both need a live review, so a second answer or a late one
        // throws.
        if (!needsReview(origin, phase, expires, now)) {
            throw IllegalStateException("This Cloud request has expired or was already answered")
        }
        return if (accept) Phase.ACCEPTED else Phase.DECLINED
    }

    /**
     * This is the phase to publish: an expired OFFER or PENDING is sent as DECLINED, and any other
     * phase, null included, passes through.
     */
    fun outgoing(phase: Phase?, expires: Long, now: Long) =
        if ((phase == Phase.OFFER || phase == Phase.PENDING) &&
            expires <= now) Phase.DECLINED else phase

    fun peerUpdate(
        origin: Boolean,
        phase: Phase?,
        peerPhase: Phase?,
        expires: Long,
        now: Long,
        isRunning: () -> Boolean
    ): Transition? = when {
        // A peer decline cancels the request at any phase before COMMIT or DONE. Once a side is
        // committing, declines are ignored here.
        peerPhase == Phase.DECLINED && phase !in setOf(Phase.COMMIT, Phase.DONE) ->
            Transition(Phase.DECLINED)
        // The origin applies the mapping as it commits, but only if the offer is unexpired and no
        // sync is running. Otherwise it declines.
        origin && phase == Phase.OFFER && peerPhase == Phase.ACCEPTED ->
            if (expires > now && !isRunning()) Transition(Phase.COMMIT, true)
            else Transition(Phase.DECLINED)
        // The receiver throws instead of declining, leaving ACCEPTED in place so the update can
        // succeed after the sync stops.
        !origin && phase == Phase.ACCEPTED && peerPhase == Phase.COMMIT -> {
            if (isRunning()) {
                throw IllegalStateException("Stop this folder's sync before completing its Cloud change")
            }
            Transition(Phase.DONE, true)
        }
        // No applyMapping here, since the origin already applied the mapping when it moved to
        // COMMIT.
        origin && phase == Phase.COMMIT && peerPhase == Phase.DONE -> Transition(Phase.DONE)
        else -> null
    }
}
