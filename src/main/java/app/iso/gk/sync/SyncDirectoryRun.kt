/*
 * Holds one directory's captured manifests, its reviewed decision and its batch run, and drives a
 * whole sync across directories. The companion's run discovers the tree through a queue, creates
 * the planned directories, then calls runDirectory for each directory in ascending file-count
 * order. prepare builds an instance by reading the manifests, reviewing the plan and requesting
 * publication requirements. Each instance is executed once through execute, which records verified
 * and deferred actions in the shared SyncBatchRun and SyncRunTotals. Once execution settles,
 * checkpoint and persistCheckpoint turn only verified entries into stored changes, and directories
 * left with deferred paths get one retry pass.
 */
package app.iso.gk.sync

import kotlin.math.max

/**
 * Prepared execution state for one sync directory: the manifests captured for it,
 * the reviewed decision and the batch run built from exactly those manifests.
 */
internal data class SyncDirectoryRun(
    val local: Map<String, SyncPlan.Entry>,
    val remote: Map<String, SyncPlan.Entry>,
    val decision: SyncRiskPolicy.ApprovedActions,
    val skippedCount: Int,
    val execution: SyncBatchRun,
) {
    /** Execute this directory's batches in order. */
    fun <T> execute(
        totals: SyncRunTotals,
        label: String,
        folder: String,
        onPrepared: (SyncFileActions.Counters) -> Unit = {},
        onStart: (Int, Int, SyncBatches.Batch) -> Unit = { _, _, _ -> },
        onEnd: (Int, Int) -> Unit = { _, _ -> },
        perform: (Int, SyncPlan.Action, SyncFileActions.Counters) -> T,
        onVerified: (Int, SyncPlan.Action, T, SyncFileActions.Counters) -> Unit,
    ) {
        // Skipped actions are recorded in the totals before the first counters are built.
        totals.recordSkipped(skippedCount)
        // The reported total spans everything completed so far in the run plus this directory's
        // actions; e.g. 10 already completed and 5 here gives 15.
        val total = totals.completed + execution.total
        val totalBytes = totals.bytes + execution.totalBytes
        onPrepared(SyncFileActions.Counters(label, total, totalBytes, totals.completed, totals.bytes))
        // A SyncBatchRun may be executed only once; a second execute call fails here before any
        // action is performed.
        check(!execution.started) { "Sync batch has already started" }
        execution.started = true
        execution.batches.forEachIndexed { index, batch ->
            val number = index + 1
            onStart(number, execution.batches.size, batch)
            // Once a non-removal is deferred, later removals in this batch are deferred too.
            var blocked = false
            for (action in batch.actions) {
                // Because && binds tighter than ||, a removal is deferred after a deferred
                // non-removal in this batch, while any action touching an already deferred source
                // or target is deferred whatever its kind.
                if (blocked && SyncBatches.isRemoval(action) ||
                    action.source in execution.deferredPaths ||
                    action.target in execution.deferredPaths
                ) {
                    // Both paths of a deferred action become deferred, so later actions on either
                    // path, in this batch or in later ones, are deferred as well.
                    execution.deferredPaths.add(action.source)
                    execution.deferredPaths.add(action.target)
                    // Only a deferred non-removal sets blocked, and blocked starts false again in
                    // each batch.
                    if (!SyncBatches.isRemoval(action)) blocked = true
                    execution.deferredActions++
                    continue
                }
                val result = try {
                    // Counters passed to perform show progress before this action is counted.
                    perform(number, action, SyncFileActions.Counters(label, total, totalBytes, totals.completed, totals.bytes))
                } catch (changed: SyncDestinationChanged) {
                    // A destination that changed during perform is deferred the same way as a
                    // conflict found above, instead of failing the directory.
                    execution.deferredPaths.add(action.source)
                    execution.deferredPaths.add(action.target)
                    if (!SyncBatches.isRemoval(action)) blocked = true
                    execution.deferredActions++
                    continue
                }
                // Only actions for which perform returned normally are recorded as verified, and
                // checkpoint builds its local and remote entries from these records.
                execution.verified.record(action)
                execution.completed++
                execution.completedBytes += action.size
                // Totals are updated before onVerified, so its counters include this action.
                totals.recordVerified(action, folder)
                onVerified(number, action, result, SyncFileActions.Counters(label, total, totalBytes, totals.completed, totals.bytes))
            }
            // onEnd still runs when every action in the batch was deferred.
            onEnd(number, execution.batches.size)
        }
    }

    /**
     * Checkpoint changes for verified objects only; skipped and deferred paths
     * stay hidden.
     */
    fun checkpoint(
        directory: String,
        previousPaths: Sequence<String>,
        includes: (String) -> Boolean,
    ): SyncDirectoryBatches.CheckpointChanges {
        // checkpoint refuses a run whose execution has not settled.
        check(execution.settled) { "Folder batch is incomplete" }
        return SyncDirectoryBatches.checkpointChanges(
            previousPaths = previousPaths,
            directory = directory,
            local = execution.verified.local,
            remote = execution.verified.remote,
            skipped = decision.skippedPaths + execution.deferredPaths,
            includedForRemoval = includes,
        )
    }

    /** Persist only after the captured queued-run policy is still current. */
    fun persistCheckpoint(
        directory: String,
        expected: SyncQueuedRun.Policy,
        current: SyncQueuedRun.Policy?,
        previousPaths: Sequence<String>,
        includes: (String) -> Boolean,
        remove: (String) -> Unit,
        put: (String, Map<String, String>) -> Unit,
    ) {
        // The policy is checked before the checkpoint is computed, so a stale policy stops
        // persistence before any remove or put call.
        SyncQueuedRun.requireCurrentPolicy(expected, current)
        val changes = checkpoint(directory, previousPaths, includes)
        // Removals are applied before updates.
        changes.removals.forEach(remove)
        // Each update stores the local and remote side under the keys l and r, and a null side is
        // written as an empty string.
        changes.updates.forEach { (path, sides) ->
            put(path, mapOf("l" to (sides.local ?: ""), "r" to (sides.remote ?: "")))
        }
    }

    companion object {
        fun run(
            mode: SyncPlan.Mode, options: SyncOptions, totals: SyncRunTotals,
            guard: () -> Unit,
            exchange: (Map<String, Any>) -> Unit,
            checkLocal: (SyncPublicationRequirement) -> Unit,
            discover: (String) -> Pair<SyncDirectoryInventory, SyncDirectoryInventory>,
            runDirectory: (SyncDirectoryQueue.Batch, Int) -> SyncDirectoryRun,
            cleanLocal: (String) -> Unit,
            persistVerified: (String, SyncDirectoryRun) -> Unit,
            blockedCategories: () -> Any,
            onDeferred: (String) -> Unit = {},
            onDiscovering: (SyncDirectoryQueue.Batch, Int) -> Unit = { _, _ -> },
            createLocalDirectory: (String) -> Unit = {},
            createRemoteDirectory: (String) -> Unit = {},
        ) {
            // guard runs before each side-effecting step throughout run, so an exception it throws
            // stops the sync between steps.
            guard()
            // With deleteEmpty or a mirror mode, atomic publication is requested up front.
            if (options.deleteEmpty || mode == SyncPlan.Mode.MIRROR_DOWNLOAD) {
                checkLocal(SyncPublicationRequirement.ATOMIC)
            }
            // MIRROR_DOWNLOAD requests ATOMIC only locally and MIRROR_UPLOAD only remotely;
            // deleteEmpty requests it on both sides.
            if (options.deleteEmpty || mode == SyncPlan.Mode.MIRROR_UPLOAD) {
                exchange(SyncPublicationRequirement.ATOMIC.requestFields())
            }
            // The begin message carries zero totals because no directory has been planned yet.
            exchange(mapOf("op" to "begin", "total" to 0, "totalBytes" to 0L))

            // Discovery continues while the queue yields directories; the children found on both
            // sides are fed back into it, and SyncDirectoryBatches.valid is handed to the queue as
            // its check.
            val queue = SyncDirectoryQueue(options, SyncDirectoryBatches::valid)
            val prepared = ArrayList<Pair<String, Int>>()
            val localCreations = ArrayList<String>()
            val remoteCreations = ArrayList<String>()
            while (queue.hasNext()) {
                guard()
                val directory = queue.next()
                onDiscovering(directory, queue.discoveredCount)
                val (local, remote) = discover(directory.path)
                queue.discover(local.children.asSequence())
                queue.discover(remote.children.asSequence())
                // Each directory is sized by the larger of its local and remote file counts.
                prepared += directory.path to max(local.files, remote.files)
                SyncDirectoryCreation.plan(mode, options, local.children, remote.children).also {
                    localCreations.addAll(it.local)
                    remoteCreations.addAll(it.remote)
                }
            }
            // Directories are created only after the whole tree has been discovered.
            localCreations.forEach { guard(); createLocalDirectory(it) }
            remoteCreations.forEach { guard(); createRemoteDirectory(it) }
            // Directories run smallest first, with ties ordered by path; e.g. (a, 3) and (b, 1)
            // run as b then a.
            prepared.sortWith(compareBy({ it.second }, { it.first }))
            // Directories left with deferred paths get one more pass.
            var retry = emptyList<Int>()
            // Pass 0 visits every directory, while pass 1 visits only the positions collected in
            // retry during pass 0; each visit calls runDirectory again.
            repeat(2) { pass ->
                for (position in if (pass == 0) prepared.indices else retry) {
                    val entry = prepared[position]
                    guard()
                    // The batch number is the sorted position plus one, so it is the same in both
                    // passes.
                    val directory = SyncDirectoryQueue.Batch(entry.first, position + 1)
                    val result = try {
                        runDirectory(directory, prepared.size)
                    } catch (unavailable: SyncDirectoryManifestUnavailable) {
                        // An unavailable manifest defers this directory instead of failing the run.
                        totals.recordDeferredDirectory()
                        // An unavailable directory is counted as deferred at once and is never
                        // added to retry, in either pass.
                        onDeferred(directory.path)
                        continue
                    }
                    // Cleanup, the batchEnd message and persistence happen only after the
                    // directory's execution has settled, even when some of its paths were
                    // deferred.
                    check(result.execution.settled) { "Folder batch is incomplete" }
                    guard(); cleanLocal(directory.path)
                    guard(); exchange(mapOf("op" to "batchEnd", "directory" to directory.path))
                    guard(); persistVerified(directory.path, result)
                    if (result.execution.deferredPaths.isNotEmpty()) {
                        // A directory that still holds deferred paths after its retry is counted
                        // as deferred and not tried again.
                        if (pass == 0) retry = retry + position
                        else { totals.recordDeferredDirectory(); onDeferred(directory.path) }
                    }
                }
            }
            // The finish message merges the totals' fields with the blocked categories read at the
            // very end.
            guard(); exchange(totals.finishFields() + ("blockedCategories" to blockedCategories()))
        }

        /**
         * Build and review the plan for one directory, then request the
         * publication capabilities its approved actions need.
         *
         * Publication capabilities are requested only after [review] has
         * returned the approved actions for this directory.
         */
        fun <Reply> prepare(
            directory: String,
            mode: SyncPlan.Mode,
            options: SyncOptions,
            exchange: (Map<String, Any>) -> Reply,
            readLocal: () -> Map<String, SyncPlan.Entry>,
            readRemote: () -> Map<String, SyncPlan.Entry>,
            loadBaseline: () -> Map<String, SyncPlan.Seen>,
            includesRemote: (String) -> Boolean,
            includesBaseline: (String) -> Boolean,
            review: (List<SyncPlan.Action>) -> SyncRiskPolicy.ApprovedActions,
            checkLocal: (SyncPublicationRequirement) -> Unit,
        ): SyncDirectoryRun {
            // Both manifests are read together, and a file change during either read becomes
            // SyncDirectoryManifestUnavailable, which run handles by deferring the directory.
            val (local, remote) = try {
                readLocal() to readRemote()
            } catch (cause: SyncBatchFileChanged) {
                // A file changing while the manifests are read makes this directory unavailable for now.
                throw SyncDirectoryManifestUnavailable(cause)
            }
            // Only the remote manifest is filtered; local entries are kept whole, and the returned
            // run is built from these same maps.
            val scopedRemote = remote.filterKeys(includesRemote)
            // The baseline keeps only paths that lie directly inside this directory and also pass
            // includesBaseline.
            val baseline = loadBaseline().filterKeys { path ->
                SyncDirectoryBatches.direct(path, directory) && includesBaseline(path)
            }
            val candidates = SyncPlan.build(
                local = local,
                remote = scopedRemote,
                seen = baseline,
                mode = mode,
            )
            // review returns the approved subset, and the size difference becomes skippedCount;
            // e.g. 8 candidates with 6 approved gives 2.
            val decision = review(candidates)
            // Requirements are derived from approved actions only, so rejected candidates never
            // trigger a capability request.
            val requirements = publicationRequirements(decision.actions, options.deleteEmpty)
            // The local requirement is checked before the remote one is requested.
            if (requirements.first != SyncPublicationRequirement.NONE) checkLocal(requirements.first)
            if (requirements.second != SyncPublicationRequirement.NONE) {
                exchange(requirements.second.requestFields())
            }
            return SyncDirectoryRun(local, scopedRemote, decision,
                skippedCount = candidates.size - decision.actions.size,
                execution = SyncBatchRun(decision.actions, local, scopedRemote))
        }

        /**
         * Strongest publication requirement per side: removals and replacements
         * need ATOMIC, new files CREATE; deleteEmpty forces ATOMIC on both sides.
         */
        fun publicationRequirements(
            actions: List<SyncPlan.Action>, deleteEmpty: Boolean,
        ): Pair<SyncPublicationRequirement, SyncPublicationRequirement> {
            // With deleteEmpty both sides get ATOMIC without the actions being inspected, even
            // when the list is empty.
            if (deleteEmpty) return SyncPublicationRequirement.ATOMIC to SyncPublicationRequirement.ATOMIC
            // With no actions both sides stay NONE, and prepare then requests nothing.
            var local = SyncPublicationRequirement.NONE
            var remote = SyncPublicationRequirement.NONE
            actions.forEach { action ->
                val requirement = when {
                    // Removals and actions that carry an expected value, which replace an existing
                    // entry, need ATOMIC; every other action only creates.
                    SyncBatches.isRemoval(action) -> SyncPublicationRequirement.ATOMIC
                    action.expected != null -> SyncPublicationRequirement.ATOMIC
                    else -> SyncPublicationRequirement.CREATE
                }
                // Downloads, local copies and local recycles raise the local side, and the other
                // three kinds raise the remote side; maxOf compares enum constants by declaration
                // order, so each side keeps the later-declared of its requirements.
                when (action.kind) {
                    SyncPlan.Kind.DOWNLOAD, SyncPlan.Kind.COPY_LOCAL,
                    SyncPlan.Kind.RECYCLE_LOCAL -> local = maxOf(local, requirement)

                    SyncPlan.Kind.UPLOAD, SyncPlan.Kind.COPY_REMOTE,
                    SyncPlan.Kind.RECYCLE_REMOTE -> remote = maxOf(remote, requirement)
                }
            }
            return local to remote
        }
    }
}
