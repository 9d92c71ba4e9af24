/*
 * Handles unpairing of sync peers in both directions, keeping all unpair state as JSON inside the
 * config edited through DeviceSync.store.update. begin and removeSaved queue a request under
 * "unpairPending". retry delivers it on one background thread, either through the push relay or
 * directly over Wi-Fi, with per-request backoff timers kept in a separate file. On a verified
 * acknowledgement, complete records a receipt in "unpairReceipts", removes the peer and queues a
 * completion message and server cleanup. Incoming requests reach receive from receiveMail or a
 * wire peer, and each pair is removed at most once. While a receipt is alive, repeated requests
 * are acknowledged again without changing anything.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object SyncUnpair {
    /**
     * One pairing's unpair credentials. pairId and auth come from the stored key, local is this
     * side's push device id, and remote is the peer's device id, which is blank until known. auth
     * is a ByteArray, so data-class equality would compare it by reference; the code compares it
     * with MessageDigest.isEqual instead.
     */
    data class Candidate(val pairId: String, val local: String, val remote: String, val auth: ByteArray)

    /**
     * Single thread for removeSaved work, retry passes and scheduled wake-ups, so these run one
     * after another and scheduledRetry is only touched on this thread.
     */
    private val io = Executors.newSingleThreadScheduledExecutor()
    /**
     * True from the moment a pass is queued until its finally block ends.
     */
    private val retrying = AtomicBoolean(false)
    /**
     * Set by every retry call and cleared when a pass starts; if it is set again mid-pass, one
     * more pass follows.
     */
    private val retryRequested = AtomicBoolean(false)
    /**
     * Single pending wake-up for the earliest backoff deadline; each pass cancels it and replaces
     * it.
     */
    private var scheduledRetry: ScheduledFuture<*>? = null

    /**
     * True when a pending unpair job targets localId and either carries the pair id of the key
     * stored now or that key can't be read. If the peer was re-paired with a new key, the old
     * job's pairId differs and the new pairing is not blocked.
     */
    fun blocked(cfg: JSONObject, localId: String = SyncPeers.selected(cfg)): Boolean {
        // Pair id of the stored key for localId, or null when it can't be read.
        val pairId = runCatching {
            // The selected peer's data sits in the top-level "peer" object; every other peer sits
            // under peers[localId].peer.
            val peer = if (SyncPeers.selected(cfg) == localId) {
                cfg.getJSONObject("peer")
            } else {
                cfg.getJSONObject("peers").getJSONObject(localId).getJSONObject("peer")
            }
            SyncUnpairKeys.pairId(SyncStore.decode(peer.getString("key")))
        }.getOrNull()
        // No "unpairPending" object gives false, via the elvis.
        return cfg.optJSONObject("unpairPending")?.keys()?.asSequence()?.any { key ->
            val job = cfg.getJSONObject("unpairPending").getJSONObject(key)
            job.optString("localId") == localId && (pairId == null || job.optString("pairId") == pairId)
        } ?: false
    }

    /**
     * Throws IllegalStateException through check when blocked is true.
     */
    fun requireActive(cfg: JSONObject, localId: String = SyncPeers.selected(cfg)) {
        check(!blocked(cfg, localId)) { "Unpair pending \u00b7 this device's sync is disabled" }
    }

    /**
     * Lists every pair this device may still receive unpair mail for: active peers with readable
     * keys, plus receipts that are still alive.
     */
    fun candidates(
        cfg: JSONObject,
        now: Long = System.currentTimeMillis(),
    ): List<Candidate> {
        // Peers whose key or ids can't be read are dropped instead of failing the whole list.
        val active = SyncPeers.views(cfg).mapNotNull { peer ->
            runCatching { candidate(peer) }.getOrNull()
        }
        val tombstones = cfg.optJSONObject("unpairReceipts") ?: JSONObject()
        val historical = tombstones.keys().asSequence()
            .map { tombstones.getJSONObject(it) }
            .filter { SyncUnpairProtocol.alive(it.getLong("removedAt"), now) }
            .map { receipt ->
                Candidate(
                    pairId = receipt.getString("pairId"),
                    local = receipt.getString("local"),
                    remote = receipt.getString("remote"),
                    auth = SyncStore.decode(receipt.getString("auth")),
                )
            }
            .toList()
        // distinctBy keeps the first entry per pairId, so an active peer wins over a receipt for
        // the same pair.
        return (active + historical).distinctBy { it.pairId }
    }

    /**
     * Returns the first undelivered completion in key order as (pairId, message), or null. The
     * same entry keeps coming back until acknowledgeCompletion marks it delivered.
     */
    fun pendingCompletion(cfg: JSONObject): Pair<String, String>? {
        val completions = cfg.optJSONObject("unpairCompletions") ?: return null
        return completions.keys().asSequence()
            .firstOrNull { !completions.getJSONObject(it).optBoolean("delivered") }
            ?.let { pairId -> pairId to completions.getJSONObject(pairId).getString("message") }
    }

    /**
     * Marks one completion as delivered. An unknown id leaves the config unchanged because the
     * optJSONObject chain yields null.
     */
    fun acknowledgeCompletion(c: Context, id: String) {
        DeviceSync.config(c)
        DeviceSync.store.update { cfg ->
            cfg.optJSONObject("unpairCompletions")?.optJSONObject(id)?.put("delivered", true)
        }
        // Lets listeners re-read pendingCompletion.
        SyncPairing.notifyChanged()
    }

    /**
     * Applies one request signed with a pair's revoke credentials and returns the reply body.
     * "unpair.identify.v1" only records the sender's device id. "unpair.v1" removes the peer once
     * and acknowledges. busy refuses a first-time removal so the sender retries later. cfg is
     * mutated in place, so callers run this inside a store update.
     */
    fun receive(
        cfg: JSONObject,
        auth: Candidate,
        q: JSONObject,
        now: Long,
        busy: Boolean,
    ): JSONObject {
        val op = q.optString("op")
        // Identify is sent while the requester doesn't yet know this device's id.
        if (op == "unpair.identify.v1") {
            val envelope = SyncUnpairProtocol.identify(
                envelope(q), auth.pairId,
                auth.local, auth.remote,
            )
            // Finds the active peer whose key gives the same pair id; peers with unreadable keys
            // never match.
            val selected = SyncPeers.views(cfg).firstOrNull { peer ->
                runCatching { candidate(peer).pairId == auth.pairId }.getOrDefault(false)
            } ?: error("Pair is no longer available")
            val candidate = candidate(selected)
            // remote is not compared here, because this step is what supplies it.
            require(
                candidate.local == auth.local &&
                    MessageDigest.isEqual(candidate.auth, auth.auth)
            ) { "Pair identity changed" }
            val localId = SyncPeers.selected(selected)
            // Storing the sender's id as deviceId fills candidate().remote for later unpair
            // requests.
            SyncPeers.update(cfg, localId) { state ->
                state.getJSONObject("peer").put("deviceId", envelope.senderDeviceId)
            }
            return json(envelope, "unpair.identity.v1").put("ok", true)
        }
        // Any op other than identify must be "unpair.v1"; getString throws when op is missing.
        require(q.getString("op") == "unpair.v1") {
            "Revoke credentials only authorize unpair"
        }
        val envelope = envelope(q)
        // If this side never learned the peer's id, the sender's own id stands in as the remote.
        // For example, auth.remote "" gives receiver = envelope.senderDeviceId.
        val receiver = auth.remote.ifBlank { envelope.senderDeviceId }
        SyncUnpairProtocol.validate(
            envelope,
            auth.pairId,
            auth.local,
            receiver,
        )
        // A receipt means this pair was already removed here, so a repeat (for example after a
        // lost acknowledgement) is acknowledged again without touching peers.
        val tombstone = cfg.optJSONObject("unpairReceipts")?.optJSONObject(auth.pairId)
        if (tombstone == null) {
            if (busy) error("Sync is active; unpair will retry when idle")
            val selected = SyncPeers.views(cfg).firstOrNull { peer ->
                runCatching { candidate(peer).pairId == auth.pairId }.getOrDefault(false)
            } ?: error("Pair is no longer available")
            val candidate = candidate(selected)
            // Stricter than identify: remote must match as well, so a peer whose stored key or ids
            // changed since the request was signed is rejected.
            require(
                candidate.local == auth.local &&
                    candidate.remote == auth.remote &&
                    MessageDigest.isEqual(candidate.auth, auth.auth)
            ) { "Pair identity changed" }
            val selectedId = SyncPeers.selected(selected)
            val name = selected.getJSONObject("peer").getString("name")
            // The receipt is written before the removal, so its limit check throws while the peer
            // still exists.
            receipt(cfg, auth.copy(remote = receiver), now)
            // Read before removal, because blocked needs the peer's key. If this side had its own
            // pending unpair for the peer, the "removed by the other side" message is skipped;
            // complete adds the initiated one later.
            val wasBlocked = blocked(cfg, selectedId)
            SyncPeers.remove(cfg, selectedId)
            if (!wasBlocked) completion(cfg, auth.pairId, false, name)
        } else {
            // An expired receipt no longer authorizes a repeat acknowledgement.
            check(
                SyncUnpairProtocol.alive(tombstone.getLong("removedAt"), now)
            ) { "Unpair acknowledgement expired" }
        }
        // Both branches queue server cleanup. Marking the receipt also keeps cleanupReceipts from
        // returning it again.
        objectAt(cfg, "unpairServerCleanup").put(auth.pairId, true)
        cfg.optJSONObject("unpairReceipts")?.optJSONObject(auth.pairId)?.put("serverCleanupQueued", true)
        return json(envelope, "unpair.ack.v1")
            .put("ok", true).put("unpaired", true)
    }

    /**
     * Pair ids whose receipts belong to this device's push id, are 64 lowercase hex characters,
     * are still alive and are not yet queued for server cleanup. Empty when no push id is set or
     * there are no receipts.
     */
    internal fun cleanupReceipts(
        cfg: JSONObject,
        now: Long = System.currentTimeMillis(),
    ): List<String> {
        val local = cfg.optString("pushDeviceId")
        if (local.isBlank()) return emptyList()
        val tombstones = cfg.optJSONObject("unpairReceipts") ?: return emptyList()
        return tombstones.keys().asSequence().filter { pairId ->
            val receipt = tombstones.optJSONObject(pairId)
            receipt != null &&
                pairId.matches(Regex("[0-9a-f]{64}")) &&
                receipt.optString("local") == local &&
                !receipt.optBoolean("serverCleanupQueued") &&
                SyncUnpairProtocol.alive(receipt.optLong("removedAt"), now)
        }.toList()
    }

    /**
     * Queues server cleanup for those receipts and flags them. A second call then finds none, so
     * repeating it changes nothing.
     */
    internal fun recoverServerCleanup(
        cfg: JSONObject,
        now: Long = System.currentTimeMillis(),
    ) {
        cleanupReceipts(cfg, now).forEach { pairId ->
            objectAt(cfg, "unpairServerCleanup").put(pairId, true)
            cfg.getJSONObject("unpairReceipts").getJSONObject(pairId)
                .put("serverCleanupQueued", true)
        }
    }

    /**
     * Applies a peer's acknowledgement to the stored job. The reply must be ok and pass the
     * protocol check, and the stored job must still hold the same envelope. retry reads its job
     * outside this update, so a job replaced in between is rejected here.
     */
    internal fun complete(
        cfg: JSONObject,
        p: JSONObject,
        reply: JSONObject,
        now: Long,
    ) {
        val request = envelope(p)
        // Checked before the envelope is parsed, so a refused reply fails with "Unpair pending".
        check(reply.optBoolean("ok")) { "Unpair pending" }
        val ack = envelope(reply)
        SyncUnpairProtocol.acknowledge(
            request,
            ack,
            reply.getString("op"),
            reply.opt("ok") == true,
            reply.opt("unpaired") == true,
        )
        val expected = cfg.optJSONObject("unpairPending")
            ?.optJSONObject(request.pairId)
        check(expected != null && envelope(expected) == request) {
            "Unpair request changed"
        }
        // The auth comes from the stored job, because the peer itself may already have been
        // removed by forgetSaved.
        receipt(
            cfg,
            Candidate(
                request.pairId,
                request.senderDeviceId,
                request.receiverDeviceId,
                SyncStore.decode(expected.getString("auth")),
            ),
            now,
        )
        val pendingPeer = expected.getString("localId")
        // The peer is removed only if it still exists and its current key gives this pair id; a
        // peer re-paired under the same id is kept.
        if (pendingPeer in SyncPeers.ids(cfg)) {
            if (candidate(SyncPeers.view(cfg, pendingPeer)).pairId == request.pairId) {
                SyncPeers.remove(cfg, pendingPeer)
            }
        }
        cfg.getJSONObject("unpairPending").remove(request.pairId)
        completion(cfg, request.pairId, true, expected.getString("name"))
        objectAt(cfg, "unpairServerCleanup").put(request.pairId, true)
    }

    /**
     * Validates the pair's identities, prunes expired receipts and creates the pending job if none
     * exists yet. The job is keyed by pairId, so calling again keeps the original requestId.
     * Returns true when the peer's device id is unknown, which makes retry run identify first.
     */
    internal fun enqueue(cfg: JSONObject, id: String, now: Long): Boolean {
        val view = SyncPeers.view(cfg, id)
        val item = candidate(view)
        require(
            SyncPairIdentity.validId(item.local) &&
                (item.remote.isBlank() || SyncPairIdentity.validId(item.remote)) &&
                item.remote != item.local
        ) { "Verified device identities required" }
        prune(cfg, now)
        val receipts = objectAt(cfg, "unpairReceipts")
        // A receipt slot is reserved up front because completing needs one. A pair that already
        // has a receipt reuses its slot; otherwise at most 64 are kept.
        check(
            receipts.has(item.pairId) ||
                receipts.length() < 64
        ) { "Unpair receipt limit reached; try later" }
        val pending = objectAt(cfg, "unpairPending")
        if (!pending.has(item.pairId)) {
            // The random requestId keys the backoff timer and the relay receipt path.
            val requestId = UUID.randomUUID().toString()
            val envelope = SyncUnpairProtocol.Envelope(
                requestId,
                item.pairId,
                item.local,
                item.remote,
            )
            // The connection details (host, port, endpoints) are kept so exchange still works
            // after the peer is removed. The raw key is dropped; only the derived auth is stored.
            val copy = JSONObject(view.getJSONObject("peer").toString())
                .also { it.remove("key") }
            pending.put(
                item.pairId,
                json(envelope, "unpair.v1")
                    .put("localId", id)
                    .put("auth", SyncStore.encode(item.auth))
                    .put("peer", copy)
                    .put("name", view.getJSONObject("peer").getString("name"))
                    .put("created", now)
                    .put("next", 0L)
                    .put("attempts", 0),
            )
        }
        return item.remote.isBlank()
    }

    /**
     * Forgets a pairing locally without waiting for the peer. It queues the request, writes the
     * receipt and removes the peer at once. The pending job stays, so retry still notifies the
     * peer. item is read first because the peer is gone afterwards.
     */
    internal fun forgetSaved(cfg: JSONObject, id: String, now: Long): String {
        val item = candidate(SyncPeers.view(cfg, id))
        enqueue(cfg, id, now)
        receipt(cfg, item, now)
        SyncPeers.remove(cfg, id)
        objectAt(cfg, "unpairServerCleanup").put(item.pairId, true)
        return item.pairId
    }

    /**
     * Rejects removal synchronously only when this peer is the one transferring now. The work runs
     * on io, and either outcome is reported on the main looper.
     */
    fun removeSaved(c: Context, id: String) {
        if (!BackupReadOnly.allow(c)) return
        val applicationContext = c.applicationContext
        DeviceSync.init(applicationContext)
        if (DeviceSync.isTransferring() && SyncActivity.current.peerId == id) {
            throw IllegalStateException(
                "Stop this device's active sync before removing its pairing",
            )
        }
        io.execute {
            BackgroundWorkPriority.checkpoint(0)
            runCatching {
                DeviceSync.store.update { cfg ->
                    forgetSaved(cfg, id, System.currentTimeMillis())
                }
                // Cancels queued runs for the removed peer.
                SyncRunQueue.cancelPeer(id)
                SyncPairing.notifyChanged()
                SyncPush.flushRevocations(applicationContext)
                // Called from the io thread, the new pass is queued behind this task on the same
                // thread.
                retry(applicationContext)
            }.also { result ->
                Handler(Looper.getMainLooper()).post {
                    result.fold(
                        onSuccess = {
                            DuplicateScanCompletion.success(
                                "Saved pairing removed here. Files are retained; the other installation " +
                                    "will be notified when reachable.",
                                "Device pairing removed",
                            )
                        },
                        onFailure = { error ->
                            DuplicateScanCompletion.success(
                                error.message ?: "Please try again.",
                                "Could not remove saved pairing",
                            )
                        },
                    )
                }
            }
        }
    }

    /**
     * Starts an unpair while the peer is kept until acknowledged. Unlike removeSaved it refuses
     * during any transfer, and it throws on the caller's thread.
     */
    fun begin(c: Context, id: String) {
        if (!BackupReadOnly.allow(c)) return
        DeviceSync.init(c)
        check(!DeviceSync.isTransferring()) { "Wait until the current sync finishes before unpairing" }
        SyncPush.deviceId(c)
        var identityPending = false
        DeviceSync.store.update { cfg ->
            identityPending = enqueue(cfg, id, System.currentTimeMillis())
        }
        SyncDiagnostics.event(
            "unpair.requested",
            mapOf("peer" to SyncDiagnostics.ref(id), "identityPending" to identityPending),
        )
        SyncRunQueue.cancelPeer(id)
        SyncPairing.notifyChanged()
        retry(c)
    }

    fun retry(c: Context) {
        // One pass at a time: a call made while a pass is queued or running only asks for another
        // pass, which starts once the current one ends.
        retryRequested.set(true)
        // Only the caller that flips retrying from false to true queues a pass.
        if (!retrying.compareAndSet(false, true)) return
        io.execute {
            try {
                // Cleared first, so calls arriving during this pass cause exactly one more pass.
                retryRequested.set(false)
                // This is a snapshot; every write below rereads the latest config inside a store
                // update.
                val cfg = DeviceSync.config(c)
                val pending = cfg.optJSONObject("unpairPending") ?: JSONObject()
                // Backoff timers are kept per request id outside the stored config.
                val timerFile = AtomicFile(File(c.noBackupFilesDir, "unpair-retry-timers.json"))
                // A missing or unreadable file gives empty timers, and the jobs' own next and
                // attempts fields are used instead.
                val timers =
                    runCatching {
                        JSONObject(
                            timerFile.readFully()
                                .decodeToString(),
                        )
                    }.getOrDefault(JSONObject())
                val activeRequests =
                    pending.keys().asSequence()
                        .map { pending.getJSONObject(it).getString("requestId") }
                        .toSet()
                // Timers whose request is no longer pending are dropped, and the file is rewritten
                // only if something changed.
                val staleRequests = timers.keys().asSequence().filterNot(activeRequests::contains).toList()
                staleRequests.forEach(timers::remove)
                if (staleRequests.isNotEmpty()) saveRetryTimers(timerFile, timers)
                // Earliest time any job needs another look; Long.MAX_VALUE means none.
                var next = Long.MAX_VALUE
                // Keys are copied to a list first, so edits to the snapshot don't disturb the
                // iteration.
                pending.keys().asSequence().toList().forEach { pairId ->
                    val job = pending.getJSONObject(pairId)
                    val now = System.currentTimeMillis()
                    val requestId = job.getString("requestId")
                    val timer = timers.optJSONObject(requestId) ?: job
                    // Expired jobs are skipped and don't schedule a wake-up.
                    if (!SyncUnpairProtocol.alive(job.getLong("created"), now)) return@forEach
                    if (now < timer.optLong("next")) {
                        next = minOf(next, timer.getLong("next"))
                        return@forEach
                    }
                    val selectedPeer = job.optString("localId")
                    // Another attempt is not made during this peer's own transfer; it is rechecked
                    // 5 seconds later.
                    if (DeviceSync.isTransferring() && SyncActivity.current.peerId == selectedPeer) {
                        next = minOf(next, now + 5_000L)
                        return@forEach
                    }
                    // null on success, otherwise the exception, which drives the backoff below.
                    val attemptFailure = try {
                        // The peer's id is unknown, so identify first to learn it; the unpair
                        // envelope needs it.
                        if (job.optString("receiverDeviceId").isBlank()) {
                            val reply = exchange(c, job, "unpair.identify.v1")
                            if (!reply.optBoolean("ok")) {
                                error(
                                    reply.optString(
                                        "error",
                                        "Update obvoTo on the paired device to finish unpairing",
                                    ),
                                )
                            }
                            val request = envelope(job)
                            val acknowledgement = envelope(reply)
                            SyncUnpairProtocol.identified(
                                request,
                                acknowledgement,
                                reply.getString("op"),
                            )
                            // Before recording the id, the job must be unchanged and the peer, if
                            // still present, must still give this pair id.
                            DeviceSync.store.update { latest ->
                                val latestPending = latest.optJSONObject("unpairPending")
                                val latestJob = latestPending?.optJSONObject(pairId)
                                check(
                                    latestPending != null &&
                                        latestJob != null &&
                                        envelope(latestJob) == request
                                ) { "Unpair request changed" }
                                if (latestJob.getString("localId") in SyncPeers.ids(latest)) {
                                    val currentIdentity = candidate(
                                        SyncPeers.view(latest, latestJob.getString("localId")),
                                    )
                                    check(currentIdentity.pairId == request.pairId) {
                                        "Pair identity changed"
                                    }
                                    SyncPeers.update(latest, latestJob.getString("localId")) { peer ->
                                        peer.getJSONObject("peer")
                                            .put("deviceId", acknowledgement.receiverDeviceId)
                                    }
                                }
                                latestJob.put("receiverDeviceId", acknowledgement.receiverDeviceId)
                            }
                            // The local copy is updated too, so the envelope at the next step
                            // carries the receiver id.
                            job.put("receiverDeviceId", acknowledgement.receiverDeviceId)
                        }
                        val request = envelope(job)
                        val acknowledgement = exchange(c, job)
                        if (!acknowledgement.optBoolean("ok")) {
                            error(acknowledgement.optString("error", "Unpair pending"))
                        }
                        // Verified here before complete runs in the store update; complete checks
                        // again against the latest config.
                        SyncUnpairProtocol.acknowledge(
                            request,
                            envelope(acknowledgement),
                            acknowledgement.getString("op"),
                            acknowledgement.opt("ok") == true,
                            acknowledgement.opt("unpaired") == true,
                        )
                        DeviceSync.store.update { latest ->
                            complete(latest, job, acknowledgement, System.currentTimeMillis())
                        }
                        SyncPush.flushRevocations(c)
                        SyncPairing.notifyChanged()
                        SyncDiagnostics.event(
                            "unpair.completed",
                            mapOf("peer" to SyncDiagnostics.ref(pairId)),
                        )
                        // Success clears this request's backoff state.
                        if (timers.remove(requestId) != null) saveRetryTimers(timerFile, timers)
                        null
                    } catch (failure: Exception) {
                        failure
                    }
                    if (attemptFailure == null) return@forEach
                    // Backoff grows from the attempts stored in the timer, or from the job's
                    // fields when no timer exists.
                    val retry = SyncUnpairProtocol.afterFailure(
                        timer.optInt("attempts"),
                        System.currentTimeMillis(),
                    )
                    next = minOf(next, retry.at)
                    // Kept in the timer file, not in the config, so a failed attempt doesn't
                    // rewrite the synced config.
                    timers.put(
                        requestId,
                        JSONObject().put("attempts", retry.attempts).put("next", retry.at)
                    )
                    saveRetryTimers(timerFile, timers)
                    SyncDiagnostics.event(
                        "unpair.pending",
                        mapOf(
                            "peer" to SyncDiagnostics.ref(pairId),
                            "reason" to attemptFailure.javaClass.simpleName,
                        ),
                    )
                    SyncPairing.notifyChanged()
                }
                scheduledRetry?.cancel(false)
                scheduledRetry =
                    if (next == Long.MAX_VALUE) {
                        null
                    } else {
                        // At least 1 ms: a deadline that has already passed gives a 1 ms delay
                        // rather than a negative one.
                        io.schedule(
                            Runnable { retry(c.applicationContext) },
                            (next - System.currentTimeMillis()).coerceAtLeast(1L),
                            TimeUnit.MILLISECONDS,
                        )
                    }
            } finally {
                // Runs even when the pass throws, so a failure can't leave retrying stuck at true.
                retrying.set(false)
                if (retryRequested.get()) retry(c.applicationContext)
            }
        }
    }

    /**
     * Writes through AtomicFile, so the file is replaced completely or not at all. An IOException
     * rolls the write back and is only logged; the in-memory timers still apply for the rest of
     * this pass.
     */
    private fun saveRetryTimers(file: AtomicFile, timers: JSONObject) {
        var stream: FileOutputStream? = null
        try {
            stream = file.startWrite()
            stream.write(timers.toString().encodeToByteArray())
            file.finishWrite(stream)
        } catch (e: IOException) {
            if (stream != null) file.failWrite(stream)
            SyncDiagnostics.event(
                "unpair.retry_timer_save_failed",
                mapOf("reason" to e.javaClass.simpleName),
            )
        }
    }

    /**
     * Fetches relay mail for every candidate pair, including alive receipts, so a resent request
     * after removal still gets a receipt. Each matching removal is checked, applied through
     * receive and then acknowledged. An item that fails is logged and left for a later fetch.
     */
    fun receiveMail(c: Context) {
        val items = candidates(DeviceSync.config(c)).associateBy { it.pairId }
        if (items.isEmpty()) return
        val removals = SyncPush.api(
            c,
            "/removals/inbox",
            JSONObject().put("pairs", JSONArray(items.keys.toList())),
        ).getJSONArray("removals")
        for (index in 0 until removals.length()) {
            val removal = removals.getJSONObject(index)
            // Removals for pairs this device doesn't know are ignored.
            val item = items[removal.optString("pairId")] ?: continue
            // The receiver and op are filled in from this side before the envelope is built and
            // signed, so the signature covers them.
            removal.put("receiverDeviceId", item.local).put("op", "unpair.v1")
            val request = envelope(removal)
            runCatching {
                val signature = SyncUnpairProtocol.signature(
                    request,
                    "unpair.v1",
                    item.auth,
                    SyncUnpairKeys::hmac,
                )
                // A mismatched signature throws here and defers the item before any state changes.
                require(signature == removal.optString("signature"))
                DeviceSync.store.update { cfg ->
                    receive(cfg, item, removal, System.currentTimeMillis(), DeviceSync.isTransferring())
                }
                SyncPairing.notifyChanged()
                // This is the same value exchange expects as the relay receipt on the sender's
                // side.
                val acknowledgement = SyncUnpairProtocol.signature(
                    request,
                    "unpair.ack.v1",
                    item.auth,
                    SyncUnpairKeys::hmac,
                )
                SyncPush.api(
                    c,
                    "/removals/${request.senderDeviceId}/${request.requestId}/receipt",
                    JSONObject().put("signature", acknowledgement),
                )
            }.onFailure { exception ->
                SyncDiagnostics.event("unpair.mail_deferred", error = exception)
            }
        }
    }

    /**
     * Delivers one request and returns the peer's reply. An unpair request to a known receiver
     * first goes through the push relay; identify, or a relay answer without a receipt, falls back
     * to a direct Wi-Fi connection.
     */
    private fun exchange(
        context: Context,
        pending: JSONObject,
        operation: String = "unpair.v1",
    ): JSONObject {
        val peer = pending.getJSONObject("peer")
        val lanAddress = SyncTransport.address(context, SyncTransport.Mode.WIFI)
        // 47839 is used when the stored peer has no port.
        val lanPort = peer.optInt("port", 47839)
        val expectedReceiver = pending.optString("receiverDeviceId")
        // Blank when the receiver is unknown; it is then passed as-is to discovery.
        val deviceRef = expectedReceiver.takeIf(String::isNotBlank)?.let(SyncDiagnostics::ref).orEmpty()
        val requestEnvelope = envelope(pending)
        // A known receiver can be reached through the push relay before trying the local network.
        if (operation == "unpair.v1" &&
            requestEnvelope.receiverDeviceId.isNotBlank() &&
            SyncPush.authorized(context)
        ) {
            val auth = SyncStore.decode(pending.getString("auth"))
            val signed = json(requestEnvelope, operation).put(
                "signature",
                SyncUnpairProtocol.signature(
                    requestEnvelope,
                    operation,
                    auth,
                    SyncUnpairKeys::hmac,
                ),
            )
            // Relay errors are swallowed here, which falls through to the Wi-Fi path.
            val mail = runCatching { SyncPush.api(context, "/removals", signed) }.getOrNull()
            val receipt = mail?.optString("receipt").orEmpty()
            if (receipt.isNotEmpty()) {
                val expected = SyncUnpairProtocol.signature(
                    requestEnvelope,
                    "unpair.ack.v1",
                    auth,
                    SyncUnpairKeys::hmac,
                )
                // The relay's receipt must equal the ack signature computed with this pair's auth.
                check(receipt == expected) { "Unpair receipt did not match" }
                // Builds an acknowledgement in the same shape as a wire reply, so retry's checks
                // treat both paths alike.
                return json(requestEnvelope, "unpair.ack.v1")
                    .put("ok", true).put("unpaired", true)
            }
        }
        val localPort = DeviceSync.PORT
        val reconnectEndpoint = peer.optJSONObject("endpoints")?.optString("WIFI")
        val recordedLan = peer.optString("host")
            .takeIf { peer.optString("transport") == "WIFI" }
        // Direct delivery needs this device to have a usable Wi-Fi address.
        check(lanAddress != null && SyncNetworkEndpoint.advertisedHost(lanAddress, "WIFI")) {
            "Unpair pending \u00b7 reconnect both devices on Wi-Fi"
        }
        // Skip this device's own listening endpoint.
        val directHost = sequenceOf(reconnectEndpoint, recordedLan)
            .filterNotNull()
            .firstOrNull { host ->
                !(host == lanAddress && lanPort == localPort) &&
                    SyncNetworkEndpoint.advertisedHost(host, "WIFI")
            }
        // null when no host qualifies or the port is invalid; then only discovered endpoints are
        // tried.
        val directEndpoint = directHost
            ?.takeIf { SyncNetworkEndpoint.validPort(lanPort) }
            ?.let { SyncConnectionRoute.Endpoint(it, lanPort) }
        val transport = "WIFI"
        if (transport == "BLUETOOTH") {
            throw IllegalStateException("Unpair pending \u00b7 open obvoTo on the paired device")
        }
        check(transport != "INTERNET") { "Unpair uses the local Wi-Fi network" }
        // Every endpoint is tried at most once across both passes; the discovery pass is also told
        // which ones were already attempted.
        val failures = LinkedHashSet<SyncConnectionRoute.Endpoint>()
        var lastError: Exception? = null
        // First the recorded endpoint, then endpoints found by LAN discovery.
        val passes = if (transport == "WIFI") listOf(false, true) else listOf(false)
        for (discoverEndpoints in passes) {
            val routes = if (discoverEndpoints) {
                val attempted = failures.toSet()
                SyncLanDiscovery.start(context)
                // Waits up to 3 seconds for paired endpoints, then applies the same self and
                // validity filters as the direct host.
                SyncLanDiscovery.pairedEndpoints(
                    3_000L,
                    deviceRef,
                    lanPort,
                    lanAddress,
                    attempted,
                ) {}
                    .filter {
                        !(it.host == lanAddress && it.port == localPort) &&
                            SyncNetworkEndpoint.advertisedHost(it.host, "WIFI") &&
                            SyncNetworkEndpoint.validPort(it.port)
                    }
            } else {
                listOfNotNull(directEndpoint)
            }
            for (endpoint in routes) {
                if (!failures.add(endpoint)) continue
                try {
                    val route = JSONObject()
                        .put("transport", "WIFI").put("host", endpoint.host)
                    // Connect and wire timeouts are 5 seconds each. The first reply is returned
                    // whether it is ok or not; a reply that can't be parsed counts as a failed
                    // endpoint.
                    SyncTransport.connect(context, route, endpoint.port, 5_000).use { socket ->
                        SyncWire(
                            socket,
                            SyncStore.decode(pending.getString("auth")),
                            false,
                            5_000,
                        ).use { wire ->
                            wire.send(json(envelope(pending), operation).toString().encodeToByteArray())
                            return JSONObject(wire.receive().decodeToString())
                        }
                    }
                } catch (error: Exception) {
                    lastError = error
                    // Cancellation and compatibility errors stop all further attempts; any other
                    // error moves on to the next endpoint.
                    if (error is CancellationException || error is SyncTransferCompatibilityException) throw error
                }
            }
        }
        throw lastError ?: IllegalStateException("Unpair pending \u00b7 open obvoTo on the paired device")
    }

    /**
     * Removes expired receipts. objectAt creates the receipts object if it is absent.
     */
    private fun prune(cfg: JSONObject, now: Long) {
        val tombstones = objectAt(cfg, "unpairReceipts")
        tombstones.keys().asSequence()
            .filterNot {
                SyncUnpairProtocol.alive(tombstones.getJSONObject(it).getLong("removedAt"), now)
            }
            .toList().forEach(tombstones::remove)
    }

    /**
     * Writes one receipt per pair id. An existing receipt keeps its original removedAt. After
     * pruning, a new pair fails if 64 alive receipts already exist, while a pair that already has
     * a receipt returns quietly.
     */
    private fun receipt(cfg: JSONObject, item: Candidate, now: Long) {
        prune(cfg, now)
        val tombstones = objectAt(cfg, "unpairReceipts")
        if (tombstones.has(item.pairId)) return
        check(tombstones.length() < 64) {
            "Unpair receipt limit reached; try later"
        }
        tombstones.put(
            item.pairId,
            JSONObject()
                .put("pairId", item.pairId)
                .put("local", item.local)
                .put("remote", item.remote)
                .put("auth", SyncStore.encode(item.auth))
                .put("removedAt", now),
        )
    }

    /**
     * Only the first completion message per pair is kept; later calls don't overwrite it or reset
     * delivered.
     */
    private fun completion(cfg: JSONObject, pairId: String, initiated: Boolean, name: String) {
        val completions = objectAt(cfg, "unpairCompletions")
        if (completions.has(pairId)) return
        completions.put(
            pairId,
            JSONObject()
                .put("message", SyncUnpairProtocol.message(initiated, name))
                .put("delivered", false),
        )
    }

    /**
     * Builds a Candidate from a peer view. pairId and auth are derived from the stored key, local
     * is the view's pushDeviceId, and remote is "" when the deviceId is absent. A missing key or
     * pushDeviceId throws.
     */
    private fun candidate(peer: JSONObject): Candidate {
        val auth = SyncStore.decode(
            peer.getJSONObject("peer").getString("key")
        )
        return Candidate(
            SyncUnpairKeys.pairId(auth),
            peer.getString("pushDeviceId"),
            peer.getJSONObject("peer").optString("deviceId"),
            SyncUnpairKeys.auth(auth),
        )
    }

    /**
     * Fields that are missing or not strings are passed to the protocol parser as null.
     */
    private fun envelope(payload: JSONObject) = SyncUnpairProtocol.envelope { payload.opt(it) as? String }
    private fun json(value: SyncUnpairProtocol.Envelope, op: String) = JSONObject(with(SyncUnpairProtocol) { value.fields(op) })
    /**
     * Creates an empty object and attaches it to cfg if absent, so writes to the result land in
     * the config.
     */
    private fun objectAt(cfg: JSONObject, key: String) =
        cfg.optJSONObject(key) ?: JSONObject().also { cfg.put(key, it) }
}
