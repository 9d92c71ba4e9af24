/*
 * Drives automatic folder syncing. When the app reaches the foreground, it reads the schedule on a
 * single background executor, then on the main thread arms a repeating pass that starts one peer
 * folder at a time by push, by a remote run request, or by a local preview followed by a run. Pass
 * state (armed, waiting, the sequence and generation counters) is touched only in main-looper
 * code, while the planner thread only reads the schedule and transport addresses. Call install
 * first, since it wires the state observer and the lifecycle tracking that call opened.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.iso.gk.utils.SettingsRestoreGate
import java.util.concurrent.Executors

// Plans automatic runs off the UI thread and runs one folder at a time.
object SyncAutoRun {
    /**
     * One thread, so schedule reads and connection checks run one at a time in submission order.
     */
    private val planner = Executors.newSingleThreadExecutor()
    private val pass = SyncAutoRunPass()
    private val remoteWait = SyncAutoRunWait()
    private val main = Handler(Looper.getMainLooper())
    /**
     * True from the first activity start until 700 ms after the last activity stops.
     */
    private var foreground = false

    private var installed = false
    private var armed = false
    private var armedByOpen = false
    /**
     * Bumped by each opened call and by disarm, so a planner result whose captured id no longer
     * matches is discarded.
     */
    private var openSequence = 0
    private var checking = false
    /**
     * The peer and folder the pass is waiting on; while non-null, applySchedule keeps it or ends
     * it before choosing another folder.
     */
    private var waiting: SyncRunEligibility.Key? = null
    /**
     * Bumped only by disarm; captured before planning and before a folder starts so that results
     * and callbacks from an older pass are ignored.
     */
    private var passGeneration = 0
    /**
     * Stops continuePass from submitting a second schedule read while one is in flight.
     */
    private var planning = false
    /**
     * The pass loop: continuePass re-posts this every second while armed, and kick or disarm
     * remove it from the handler.
     */
    private val advance = Runnable { appContext?.let { continuePass(it) } }
    private var appContext: Context? = null

    fun install(app: Application) {
        if (installed) return
        installed = true
        appContext = app
        // While armed, a running non-quick-share sync with a peer makes that peer preferred and
        // marks its folder attempted, so the pass will not start it again.
        SyncActivity.state.observeForever { state ->
            if (armed && state.active && !state.quickShare && state.peerId.isNotBlank()) {
                pass.prefer(state.peerId)
                if (state.folderId.isNotBlank()) pass.recordAttempt(state.peerId, listOf(state.folderId))
            }
            // A wait not tracked by remoteWait ends when that same peer and folder show as
            // inactive and either complete or with a detail containing one of the failure words;
            // other inactive states keep it.
            waiting?.let { pending ->
                if (!remoteWait.contains(pending) && !state.quickShare &&
                    state.peerId == pending.peerId && state.folderId == pending.mappingId && !state.active
                ) {
                    if (state.complete) {
                        waiting = null
                    } else if (listOf("failed", "needs attention", "stopped", "interrupted").any {
                            state.detail.contains(it, ignoreCase = true)
                        }
                    ) {
                        waiting = null
                    }
                }
            }
            kick()
        }
        // Count of started activities, used to tell when the whole app has left the foreground.
        var started = 0
        val away = Runnable {
            foreground = false
            SyncInstantUpload.stop()
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                started++
                main.removeCallbacks(away)
                if (!foreground) {
                    foreground = true
                    SyncService.foregroundOpened()
                    opened(app)
                    SyncInstantUpload.start(app)
                }
            }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                started--
                if (started == 0 && !activity.isChangingConfigurations) main.postDelayed(away, 700)
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun disarm() {
        // Also invalidates any opened call whose schedule read has not returned yet.
        openSequence++
        armed = false
        armedByOpen = false
        pass.reset()
        waiting = null
        remoteWait.clear()
        passGeneration++
        main.removeCallbacks(advance)
    }

    private fun kick() {
        if (!armed) return
        // Debounce: the next pass step runs half a second after the last kick.
        main.removeCallbacks(advance)
        main.postDelayed(advance, 500)
    }

    /** Disarms only when the current arming came from an app open. */
    fun disableOpenTrigger() {
        if (armedByOpen) disarm()
    }

    fun opened(c: Context) {
        // Retries the whole call once the UI is ready, so none of the checks below run early.
        if (!DeviceSync.uiReady(c)) {
            DeviceSync.whenReady(c) { opened(c) }; return
        }
        if (SettingsRestoreGate.active.get()) return
        SyncUnpair.retry(c)
        if (!DeviceSync.folderAccessAllowed || !DeviceSync.enabled(c)) return
        val id = ++openSequence
        val context = c.applicationContext
        planner.execute {
            val schedule = runCatching {
                DeviceSync.store.schedule()
            }
            main.post {
                // Drops the result if another opened or a disarm happened meanwhile, or if sync
                // was switched off.
                if (id != openSequence || !DeviceSync.enabled(context) ||
                    !DeviceSync.folderAccessAllowed) return@post
                schedule.onSuccess { finishOpen(context, it) }
                    .onFailure { SyncDiagnostics.event("auto.plan_failed", error = it) }
            }
        }
    }

    private fun finishOpen(c: Context, schedule: AutoSchedule) {
        // Arms only if at least one scheduled peer has onOpen; otherwise disableOpenTrigger
        // disarms only an open-based arming and leaves one from folderEnabled in place.
        val openAccess = schedule.peers.values.any { it.onOpen }
        if (openAccess) {
            // Attempts reset only when nothing is transferring and no folder is awaited, so a new
            // open retries folders already tried without disturbing a run in progress.
            if (!DeviceSync.isTransferring() && waiting == null) pass.reset()
            SyncPairing.foregroundOpened()
            armed = true
            armedByOpen = true
        } else disableOpenTrigger()

        appContext = c.applicationContext
        kick()
        connectWhenAvailable(c.applicationContext)
    }

    private fun connectWhenAvailable(c: Context) {
        // Keeps a single polling loop; the flag stays true while a retry is pending.
        if (checking) return
        checking = true
        main.post { checkConnection(c) }
    }

    private fun checkConnection(c: Context) {
        if (!DeviceSync.enabled(c)) {
            checking = false
            return
        }
        planner.execute {
            val available = runCatching {
                // Any transport mode with an address counts as connected, and an exception counts
                // as not connected.
                SyncTransport.availableModes.any { SyncTransport.address(c, it) != null }
            }.getOrDefault(false)
            main.post {
                if (!DeviceSync.enabled(c)) {
                    checking = false
                    return@post
                }
                if (available) {
                    checking = false
                    if (DeviceSync.store.hasPeers()) {
                        runCatching { if (!DeviceSync.isRunning()) DeviceSync.start(c) }
                            .onFailure { SyncDiagnostics.event("auto.connection_start_failed", error = it) }
                        SyncPairing.refresh(c, foregroundCheck = armedByOpen)
                    }
                } else if (foreground) {
                    // Polls every 5 seconds while foreground; in the background it gives up and
                    // clears the flag.
                    main.postDelayed({ checkConnection(c) }, 5000)
                } else checking = false
            }
        }
    }

    fun markAttempt(peer: String, folder: String) {
        main.post { pass.recordAttempt(peer, listOf(folder)) }
    }

    fun folderEnabled(c: Context, peer: String, folder: String) {
        pass.allowRetry(peer, folder)
        // Arms without the open flag, so disableOpenTrigger leaves it alone and eligibility is
        // read with armedByOpen false.
        armed = true
        armedByOpen = false
        if (DeviceSync.enabled(c)) connectWhenAvailable(c.applicationContext)
    }

    fun peerAvailable(c: Context, peerId: String) {
        main.post {
            appContext = c.applicationContext
            kick()
        }
    }

    /** Clears the waiter when a queued run of its folder has finished locally. */
    internal fun queueFinished(peer: String, ids: List<String>) {
        main.post {
            val pending = waiting ?: return@post
            if (pending.peerId == peer && pending.mappingId in ids &&
                !remoteWait.contains(pending)
            ) {
                waiting = null
                kick()
            }
        }
    }

    /** Records that the peer reported an interruption of the folder. */
    internal fun receivedInterruption(peer: String, folder: String) {
        main.post {
            remoteWait.interrupted(SyncRunEligibility.Key(peer, folder), SystemClock.elapsedRealtime())
        }
    }

    /** Releases the waiter once the remote wait accepts the peer's finish for it. */
    internal fun receivedFinish(peer: String, folder: String) {
        main.post {
            val key = SyncRunEligibility.Key(peer, folder)
            // Clears the waiter only when the remote wait accepts the finish and the key is the
            // one currently awaited.
            if (remoteWait.finished(key, SystemClock.elapsedRealtime()) && waiting == key) {
                waiting = null
                kick()
            }
        }
    }

    private fun continuePass(c: Context) {
        if (!armed) return
        // Rescheduled before the checks below, so the loop keeps ticking every second even when it
        // returns early.
        main.postDelayed(advance, 1000)
        if (SettingsRestoreGate.active.get() || SyncRunQueue.active ||
            !DeviceSync.folderAccessAllowed || !DeviceSync.enabled(c) ||
            DeviceSync.isTransferring() || planning
        ) return

        planning = true
        val generation = passGeneration
        planner.execute {
            val schedule = runCatching { DeviceSync.store.schedule() }
            main.post {
                planning = false
                // Drop the result if the pass was reset while planning.
                if (generation != passGeneration || !armed || SyncRunQueue.active ||
                    !DeviceSync.folderAccessAllowed ||
                    !DeviceSync.enabled(c) || DeviceSync.isTransferring() ||
                    SettingsRestoreGate.active.get()
                ) {
                    return@post
                }
                schedule.onSuccess {
                    // A schedule that the store does not accept as current is not applied; kick
                    // replans after 500 ms.
                    if (DeviceSync.store.currentSchedule(it)) applySchedule(c, it)
                    else kick()
                }.onFailure {
                    SyncDiagnostics.event("auto.plan_failed", error = it)
                }
            }
        }
    }

    private fun applySchedule(c: Context, schedule: AutoSchedule) {
        val source = SyncPairing.online.value ?: emptyMap()
        val peers = source.filterValues { it }.keys
        val pending = waiting
        if (pending != null) {
            // True only when the awaited folder is still eligible for its peer under the current
            // arming mode.
            val folder = schedule.peers[pending.peerId]?.eligible(armedByOpen)
                ?.containsKey(pending.mappingId) == true
            // A remote-tracked wait is judged by remoteWait from the time and online peers;
            // otherwise it holds while the peer is online and the folder eligible. When it does
            // not hold, the wait ends and a new folder may be chosen in this same call.
            val contract = when {
                remoteWait.contains(pending) ->
                    remoteWait.waiting(
                        SystemClock.elapsedRealtime(), peers,
                    ) { it == pending && folder }
                else -> peers.contains(pending.peerId) && folder
            }
            if (contract) return
            SyncDiagnostics.event(
                "auto.device_wait_ended",
                mapOf("peer" to SyncDiagnostics.ref(pending.peerId)),
            )
            waiting = null
        }
        // Open-triggered passes use only online peers that pairing reports as ready for app open.
        val usablePeers =
            if (armedByOpen) peers.filter { SyncPairing.readyForAppOpen(it) }.toSet()
            else peers
        // A null batch means no usable peer has an unattempted eligible folder, so this step ends.
        val batch = pass.nextBatch(
            schedule.peers.keys.toList(), usablePeers,
        ) { peer ->
            val eligible = schedule.peers[peer]?.eligible(armedByOpen)?.keys ?: emptySet()
            eligible.filterNot { pass.hasAttempted(peer, it) }
        } ?: return

        // Only the first folder of the batch is started.
        val key = SyncRunEligibility.Key(batch.peerId, batch.mappingIds.first())
        pass.prefer(key.peerId)
        waiting = key
        // Marked attempted before starting, so a failure does not make the pass pick the same
        // folder again.
        pass.recordAttempt(key.peerId, listOf(key.mappingId))
        val generation = passGeneration
        var remote: SyncAutoRunWait.Ticket? = null
        // Ignores a null detail and requests this pass no longer owns; otherwise it clears the
        // remote ticket and the waiter, then kicks so the next folder can start.
        fun failed(detail: String?) {
            if (detail == null || !ownsRequest(generation, key)) return
            remote?.let { remoteWait.clear(it) }
            waiting = null
            SyncDiagnostics.event(
                "auto.queue_failed",
                mapOf("peer" to SyncDiagnostics.ref(key.peerId), "detail" to detail),
            )
            kick()
        }
        SyncDiagnostics.event(
            "auto.folder_start",
            mapOf(
                "peer" to SyncDiagnostics.ref(key.peerId),
                "folder" to SyncDiagnostics.ref(key.mappingId),
                "orderedDevicePass" to true,
            ),
        )
        try {
            val folder = schedule.peers[key.peerId]?.eligible(armedByOpen)?.get(key.mappingId)
                ?: error("Folder pair was removed")
            if (folder.received) {
                // For received folders a remote-wait ticket is opened, so the peer's interruption
                // and finish messages can end the wait.
                remote = remoteWait.begin(
                    key.peerId, listOf(key.mappingId), SystemClock.elapsedRealtime(),
                )
            }
            // Use push while it stays valid for at least another 30 seconds.
            if (schedule.pushExpires > System.currentTimeMillis() / 1000 + 30) {
                // Example: at 1000 s, pushExpires 1031 uses push, while 1030 falls through to the
                // other paths.
                SyncPush.request(c, key.peerId, listOf(key.mappingId), ::failed)
                return
            }
            if (folder.received) {
                DeviceSync.requestRemoteRun(
                    c, key.peerId, listOf(folder.runRequestTarget()), ::failed,
                )
                return
            }
            // Local folders are previewed first, and the run's completion clears the waiter only
            // if this request still owns it.
            DeviceSync.preview(c, key.mappingId, key.peerId) { _, error ->
                if (!ownsRequest(generation, key)) return@preview
                if (error != null) failed(error)
                else if (!DeviceSync.enabled(c)) failed("Sync switched off")
                else runCatching {
                    DeviceSync.run(c) {
                        if (ownsRequest(generation, key)) {
                            waiting = null
                            kick()
                        }
                    }
                }.onFailure { failed(it.message ?: "Sync could not start") }
            }
        } catch (e: Exception) {
            // Also catches the error raised above when the folder pair is no longer eligible.
            failed(e.message ?: "Sync could not start")
        }
    }

    /**
     * False after any disarm or once the pass is waiting on another key, so late callbacks cannot
     * clear a newer wait.
     */
    private fun ownsRequest(generation: Int, key: SyncRunEligibility.Key): Boolean =
        generation == passGeneration && waiting == key

}
