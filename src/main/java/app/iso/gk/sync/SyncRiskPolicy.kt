/*
 * Picks out sync actions that would bring an executable or script-type file onto a side, asks the
 * peer and the local user to approve them, and reduces the plan when either refuses. incoming
 * selects the risky actions for one direction by action kind and path extension. reviewOverWire
 * and reviewBatch run the same sequence through different transport callbacks: first the remote
 * batch, polled against an eleven-minute deadline, then the local batch, polled with no deadline.
 * Each rejected batch goes into denied, and resolve then drops every action touching a denied
 * path, plus all removals.
 */
package app.iso.gk.sync

object SyncRiskPolicy {
    data class ApprovedActions(
        val actions: List<SyncPlan.Action>,
        val skippedPaths: Set<String>,
        val deniedCount: Int = 0
    )

    private val extensions = setOf(
        "apk", "apks", "xapk", "aab", "exe", "msi", "msix", "appx", "com",
        "scr", "dll", "jar", "dex", "so", "dylib", "app", "dmg", "pkg", "deb",
        "rpm", "appimage", "sh", "bash", "zsh", "fish", "bat", "cmd", "ps1",
        "psm1", "vbs", "vbe", "js", "jse", "mjs", "cjs", "py", "pyw", "rb",
        "pl", "php", "lua", "scpt", "command", "workflow", "desktop", "lnk",
        "url", "reg", "hta", "html", "htm", "svg"
    )

    /**
     * Only the text after the last dot of the last path segment is checked, ignoring case:
     * "dir.v2/Setup.EXE" gives "exe" and matches, while "Makefile" has no dot, yields an empty
     * extension and does not match.
     */
    fun risky(path: String): Boolean =
        path.substringAfterLast('/').substringAfterLast('.', "").lowercase() in extensions

    fun incoming(actions: List<SyncPlan.Action>, local: Boolean): List<SyncPlan.Action> =
        actions.filter { action ->
            val incoming = if (local)
                // For the local side, downloads and local copies are incoming; for the peer side,
                // uploads and remote copies are. An action is kept when either its source or its
                // target path is risky.
                action.kind == SyncPlan.Kind.DOWNLOAD || action.kind == SyncPlan.Kind.COPY_LOCAL
            else
                action.kind == SyncPlan.Kind.UPLOAD || action.kind == SyncPlan.Kind.COPY_REMOTE
            incoming && (risky(action.source) || risky(action.target))
        }

    fun allowed(actions: List<SyncPlan.Action>, denied: List<SyncPlan.Action>): List<SyncPlan.Action> {
        if (denied.isEmpty()) return actions
        val paths = denied.flatMap { listOf(it.source, it.target) }.toSet()
        // Once anything is denied, every removal is withheld as well, along with any action that
        // shares a source or target path with a denied action, even if that action is not risky
        // itself.
        return actions.filter { !SyncBatches.isRemoval(it) && it.source !in paths && it.target !in paths }
    }

    fun resolve(
        actions: List<SyncPlan.Action>,
        denied: List<SyncPlan.Action>
    ): ApprovedActions {
        if (denied.isEmpty()) return ApprovedActions(actions, emptySet())
        val approved = allowed(actions, denied)
        val approvedSet = approved.toHashSet()
        // Skipped paths come from every action that was not approved, withheld removals included,
        // so they can cover more than the denied files; deniedCount counts denied actions, not
        // batches.
        val skipped = actions.asSequence()
            .filterNot(approvedSet::contains)
            .flatMap { sequenceOf(it.source, it.target) }
            .toSet()
        return ApprovedActions(approved, skipped, denied.size)
    }

    /** Asks the peer (over [exchange]) and the local user to approve risky incoming files; rejected batches are denied. */
    internal fun <LocalRequest, Reply> reviewOverWire(
        actions: List<SyncPlan.Action>,
        requireApproval: () -> Unit,
        exchange: (Map<String, Any?>) -> Reply,
        readText: (Reply, String) -> String,
        openLocal: (SyncRiskBatch) -> LocalRequest,
        localStatus: (LocalRequest) -> String,
        closeLocal: (LocalRequest) -> Unit,
        nowMillis: () -> Long,
        guard: () -> Unit,
        showWaiting: (Boolean) -> Unit,
        pause: () -> Unit
    ): ApprovedActions {
        val remote = incoming(actions, local = false)
        val local = incoming(actions, local = true)
        if (remote.isEmpty() && local.isEmpty()) return resolve(actions, emptyList())
        // This is reached only when at least one risky action exists, and it runs before any offer
        // is made.
        requireApproval()
        val denied = ArrayList<SyncPlan.Action>()

        if (remote.isNotEmpty()) {
            val offered = exchange(SyncRiskBatch.forActions(remote).offerFields())
            val requestId = readText(offered, "request")
            // 11 * 60 * 1000 = 660,000 ms, so the peer has eleven minutes from the offer; on
            // expiry the exception ends the whole review with no partial result.
            val deadline = nowMillis() + 11 * 60 * 1000L
            var status = "pending"
            while (status == "pending") {
                guard()
                if (nowMillis() >= deadline) throw IllegalStateException("File approval timed out")
                showWaiting(true)
                pause()
                status = readText(exchange(SyncRiskBatch.statusFields(requestId)), "decision")
            }
            // Any final status other than "accepted" denies the whole remote batch.
            if (status != "accepted") denied += remote
        }

        if (local.isNotEmpty()) {
            val request = openLocal(SyncRiskBatch.forActions(local))
            try {
                var status = localStatus(request)
                while (status == "pending") {
                    guard()
                    showWaiting(false)
                    // While the local user decides, the wait fields are sent to the peer on every
                    // pass and the reply is ignored.
                    exchange(SyncRiskBatch.waitFields)
                    pause()
                    status = localStatus(request)
                }
                if (status != "accepted") denied += local
            } finally {
                closeLocal(request)
            }
        }
        return resolve(actions, denied)
    }

    /** Asks the peer (via [offerRemote]) and the local user to approve risky incoming files; rejected batches are denied. */
    internal fun <LocalRequest> reviewBatch(
        actions: List<SyncPlan.Action>,
        requireApproval: () -> Unit,
        offerRemote: (SyncRiskBatch) -> String,
        remoteStatus: (String) -> String,
        openLocal: (SyncRiskBatch) -> LocalRequest,
        localStatus: (LocalRequest) -> String,
        closeLocal: (LocalRequest) -> Unit,
        nowMillis: () -> Long,
        guard: () -> Unit,
        waitForResponse: (Boolean) -> Unit
    ): ApprovedActions {
        val remote = incoming(actions, local = false)
        val local = incoming(actions, local = true)
        if (remote.isEmpty() && local.isEmpty()) return resolve(actions, emptyList())
        requireApproval()
        val denied = ArrayList<SyncPlan.Action>()

        if (remote.isNotEmpty()) {
            // These are the same steps as reviewOverWire, but offerRemote returns the request id
            // and remoteStatus supplies the decision. waitForResponse gets true while waiting on
            // the peer and false while waiting locally.
            val requestId = offerRemote(SyncRiskBatch.forActions(remote))
            val deadline = nowMillis() + 11 * 60 * 1000L
            var status = "pending"
            while (status == "pending") {
                guard()
                if (nowMillis() >= deadline) throw IllegalStateException("File approval timed out")
                waitForResponse(true)
                status = remoteStatus(requestId)
            }
            if (status != "accepted") denied += remote
        }

        if (local.isNotEmpty()) {
            val request = openLocal(SyncRiskBatch.forActions(local))
            try {
                var status = localStatus(request)
                while (status == "pending") {
                    guard()
                    waitForResponse(false)
                    status = localStatus(request)
                }
                if (status != "accepted") denied += local
            } finally {
                closeLocal(request)
            }
        }
        return resolve(actions, denied)
    }
}
