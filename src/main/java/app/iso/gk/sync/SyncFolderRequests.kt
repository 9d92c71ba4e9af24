/*
 * Manages shared-folder pairing in both directions between paired devices. The sending side
 * records entries in a peer config's "folderOffers" map and turns them into wire rows with offers.
 * The receiving side merges incoming rows into "folderRequests" through receive, and each request
 * is then settled by accept, decline or autoApprovePending. Every state change runs inside a
 * DeviceSync.configure, DeviceSync.store.updatePeer or DeviceSync.acceptFolderMapping lambda that
 * edits a JSONObject config, and notifications, scheduling and peer delivery follow after that
 * lambda returns. Accepted-folder notices and first runs are handled on one background worker,
 * with delayed retries posted to the main looper.
 */
package app.iso.gk.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.iso.gk.R
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.ProfileSecurity
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/** Folder-pair requests and receiver-side destination choices. */
internal object SyncFolderRequests {
    /**
     * Used as receive's defaultDirectory, so offers flagged default can be mapped here without
     * asking the user.
     */
    fun defaultFolder(): File = ObvoToStorage.syncFolder()

    /**
     * Records an offer of local folder id to the configured peer, then starts sync and refreshes
     * pairing so the offer is sent. The "auto" flag is set to the same value as isDefault.
     */
    fun queue(c: Context, id: String, isDefault: Boolean) {
        SyncDiagnostics.event("folder.offer", mapOf("folder" to SyncDiagnostics.ref(id), "default" to isDefault))
        DeviceSync.configure(c) { cfg ->
            val folder = SyncFolders.list(cfg).first { it.id == id }
            // Folders received from the other device cannot be offered back from this side.
            if (folder.received) throw IllegalStateException("The Cloud device manages shared folders")
            val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
            // put replaces any earlier offer for the same id. Re-queueing therefore resets the
            // status to pending and drops any revision, retryToken or requestedDestination the old
            // entry had.
            offers.put(id, JSONObject()
                .put("id", id)
                .put("name", folder.name)
                .put("default", isDefault)
                .put("pair", cfg.getJSONObject("peer").getString("id"))
                .put("status", "pending")
                .put("auto", isDefault)
            )
            // Written back because the map may have been created just above by the elvis fallback.
            cfg.put("folderOffers", offers)
        }
        // Sync is started only after configure returns, so the stored config already holds the new
        // offer.
        DeviceSync.start(c)
        SyncPairing.refresh(c, true)
    }

    /** Re-sends a pending folder request with a new retry token. */
    fun resend(c: Context, peerId: String, folderId: String) {
        // All checks run before the token is put, so a failing check throws before the offer entry
        // is touched.
        DeviceSync.store.updatePeer(peerId) { cfg ->
            check(!SyncUnpair.blocked(cfg, peerId)) { "This device is being unpaired" }
            // The folder must exist here and must not be a received folder.
            check(SyncFolders.list(cfg).any { it.id == folderId && !it.received }) { "Only the Cloud can resend this request" }
            val offer = cfg.optJSONObject("folderOffers")?.optJSONObject(folderId)
            check(offer != null) { "No folder request to resend" }
            check(offer.optString("status") == "pending") { "This request is no longer awaiting acceptance" }
            // Each resend carries a fresh random token, giving the receiver a retryToken that
            // differs from the one it stored.
            offer.put("retryToken", UUID.randomUUID().toString())
        }
        SyncDiagnostics.event("folder.offer_retry", mapOf("peer" to SyncDiagnostics.ref(peerId), "folder" to SyncDiagnostics.ref(folderId)))
        DeviceSync.start(c)
        SyncPairing.notifyChanged()
        // Delivers this single offer directly, after the general start and change notification.
        SyncPairing.deliverFolderOffer(c, peerId, folderId)
    }

    /**
     * Builds the wire list for the config's peer: one row per live offer whose folder still exists
     * here, then one retraction per offer whose folder is gone or whose status is "removed". For
     * example, offers for A (folder present) and B (folder deleted) give [A row, B retraction].
     * With includeTools false, tool-backed folders are left out, but retractions are still sent.
     */
    fun offers(cfg: JSONObject, includeTools: Boolean = true): JSONArray {
        // With no offers map, or with no peer object, the result is an empty array.
        val offers = cfg.optJSONObject("folderOffers") ?: return JSONArray()
        val peerId = cfg.optJSONObject("peer")?.optString("id") ?: return JSONArray()
        val local = SyncFolders.list(cfg)
        val localById = local.associateBy { it.id }
        // Each folder's index in the local list. For folders [X, Y] this gives X→0 and Y→1, which
        // the receiver uses to mirror the order.
        val order = local.mapIndexed { index, folder -> folder.id to index }.toMap()
        val orderRevision = cfg.optLong("folderOrderRevision")
        // Falls back to "transport" and then to "WIFI" when "defaultTransport" is absent.
        val transport = cfg.optString("defaultTransport", cfg.optString("transport", "WIFI"))
        val result = JSONArray()
        // Removed or missing folders are sent as retractions after the offers.
        val retractions = mutableListOf<Map<String, Any?>>()
        offers.keys().forEach { key ->
            val offer = offers.getJSONObject(key)
            // Offers made to a different pairing are skipped entirely and produce neither a row
            // nor a retraction.
            if (offer.optString("pair") != peerId) return@forEach
            // The stored "id" may be missing or blank, in which case the map key is used.
            val remoteId = offer.optString("id", key).ifBlank { key }
            val folder = localById[remoteId]
            if (folder == null || offer.optString("status") == "removed") {
                retractions += SyncFolderWire.removed(remoteId, peerId)
                return@forEach
            }
            // Received folders are never advertised back to their sender.
            if (folder.received) return@forEach
            // Skipped for as long as SyncFolderCloud reports the folder as pending.
            if (SyncFolderCloud.pending(cfg, remoteId)) return@forEach
            if (!includeTools && folder.tool.isNotBlank()) return@forEach
            // A folder's own connection overrides the peer default before SyncTransport.available
            // picks the transport that is actually used.
            val effectiveTransport = SyncTransport.available(
                folder.connection.ifBlank { transport }).name
            // Optional fields are passed as null when the key is absent, because optString would
            // otherwise return an empty string.
            val row = SyncFolderWire.Offer(
                remoteId,
                peerId,
                folder.name,
                folder.mode,
                effectiveTransport,
                SyncOptionsJson.effective(cfg, folder),
                offer.optString("status", "pending"),
                offer.optBoolean("default"),
                offer.optBoolean("auto"),
                offer.optString("revision").takeIf { offer.has("revision") },
                offer.optString("requestedDestination").takeIf { offer.has("requestedDestination") },
                offer.optString("retryToken").takeIf { offer.has("retryToken") },
                folder.path,
                folder.tool,
            )
            // getValue cannot miss here, because folder was found in localById, which is built
            // from the same list as order.
            result.put(
                JSONObject(row.fields())
                    .put("folderOrderPosition", order.getValue(remoteId))
                    .put("folderOrderRevision", orderRevision)
            )
        }
        // Retractions are appended only after every offer row.
        retractions.forEach { result.put(JSONObject(it)) }
        return result
    }

    /**
     * Returns the requests for the current peer that still await a decision. If there is no peer
     * object, peerId is null; optString never returns null, so nothing matches and the list is
     * empty.
     */
    fun pending(cfg: JSONObject): List<JSONObject> {
        val requests = cfg.optJSONObject("folderRequests") ?: return emptyList()
        val peerId = cfg.optJSONObject("peer")?.optString("id")
        return requests.keys().asSequence().map(requests::getJSONObject).filter {
            it.optString("pair") == peerId && it.optString("status") == "pending"
        }.toList()
    }

    /**
     * Merges incoming offers into folderRequests for peerId and returns one reply per offered id,
     * built from the stored state. The work runs in order: one updatePeer transaction for all
     * merges, then auto-approval, then notifications for requests still pending, then scheduling,
     * then a fresh read to build the replies. With queued true, the peer must still be active, and
     * ids that are already known are left untouched.
     */
    internal fun receive(
        c: Context,
        offers: JSONArray,
        defaultDirectory: File = defaultFolder(),
        peerId: String = SyncPeers.selected(DeviceSync.config(c)),
        queued: Boolean = false,
    ): JSONArray {
        // The diagnostic is logged only for a non-empty batch.
        if (offers.length() > 0) {
            SyncDiagnostics.event("folder.offers_received", mapOf("count" to offers.length(), "peer" to SyncDiagnostics.ref(peerId)))
        }
        // These flags are set inside the update lambda and read after it returns.
        var changed = false; var unpaired = false
        val notify = mutableListOf<JSONObject>()
        DeviceSync.store.updatePeer(peerId) { cfg ->
            val pairId = cfg.getJSONObject("peer").getString("id")
            // A newly created map is attached right away, so later puts land in the config.
            val requests = cfg.optJSONObject("folderRequests") ?: JSONObject().also { cfg.put("folderRequests", it) }
            if (queued) SyncUnpair.requireActive(cfg, peerId)
            // Superseded ids are computed once before the loop. Offers for them are ignored here
            // and left out of the replies.
            val superseded = supersededSources(cfg)
            val orderOffers = mutableMapOf<String, SyncFolderOrder.Entry>()
            for (index in 0 until offers.length()) {
                val offer = offers.getJSONObject(index)
                val id = offer.getString("id")
                // require throws IllegalArgumentException for an empty id or one longer than 100
                // characters, which ends the whole update lambda rather than just this offer.
                require(id.length in 1..100)
                if (id in superseded || (queued && requests.has(id))) continue
                // Removal rows go to SyncFolderRemoval. A true result means a local pair was
                // removed, which later triggers the files-retained notice.
                if (offer.optString("status") == "removed") {
                    if (SyncFolderRemoval.receive(cfg, offer)) { changed = true; unpaired = true }
                    continue
                }
                // Both values default to -1 when the sender did not include them.
                val folderOrderPosition = offer.optLong("folderOrderPosition", -1L)
                val folderOrderRevision = offer.optLong("folderOrderRevision", -1L)
                orderOffers[id] = SyncFolderOrder.Entry(folderOrderPosition, folderOrderRevision)
                val tool = offer.optString("tool")
                // A tool must be blank or one of ToolSyncData.kinds, or the batch fails.
                require(tool.isBlank() || tool in ToolSyncData.kinds)
                var request = requests.optJSONObject(id)
                // Earlier review state counts only when the stored request belongs to this
                // pairing. A request left over from another pairing is treated as absent.
                val previousReview = request?.takeIf { it.optString("pair") == pairId }?.let {
                    SyncFolderOfferInbox.Existing(
                        policy = reviewPolicy(it),
                        status = it.optString("status"),
                        retryToken = it.optString("retryToken"),
                    )
                }
                // SyncFolderOfferInbox.update compares the stored review with the incoming offer
                // and decides the status, whether to notify and whether the retry token changed.
                val update = SyncFolderOfferInbox.update(previousReview, inboxOffer(offer))
                if (update.status == "removed") continue
                // Stores a copy of the current request under "previous", with its own "previous"
                // removed so snapshots never nest. checkNotNull relies on keepApproved only being
                // set for an existing request.
                if (update.keepApproved) checkNotNull(request).put("previous", JSONObject(request.toString()).apply { remove("previous") })
                // A new request, or one from another pairing, is replaced by a fresh pending
                // entry. The name is cut to 160 characters here.
                if (request == null || request.optString("pair") != pairId) {
                    request = JSONObject().put("id", id).put("pair", pairId)
                        .put("name", offer.optString("name", "Folder").take(160))
                        .put("default", offer.optBoolean("default"))
                        .put("status", "pending")
                        .put("tool", tool)
                    requests.put(id, request)
                    changed = true
                    // Default offers whose options are not permanent are mapped straight to
                    // defaultDirectory when storage access has been granted. If this fails, the
                    // error becomes "detail" and the request stays pending.
                    if (request.optBoolean("default") &&
                        !SyncOptionsJson.read(offer.optJSONObject("options")).permanent &&
                        FileAccessPrompt.hasRequiredAccess(c)) {
                        runCatching { check(defaultDirectory.isDirectory || defaultDirectory.mkdirs()); map(cfg, request, defaultDirectory.path) }
                            .onFailure { error -> request.put("detail", error.message ?: "Choose a destination") }
                    }
                }
                // Only an absolute path of at most 4096 characters is kept; anything else is
                // ignored.
                val source = offer.optString("sourcePath").takeIf {
                    it.startsWith('/') && it.length <= 4096
                }
                if (source != null && request.optString("sourcePath") != source) {
                    request.put("sourcePath", source)
                    changed = true
                }
                // The sanitised name replaces the truncated name on every offer.
                val safeName = SyncFolderReplyState.safeName(offer.optString("name", "Folder"), "Folder")
                if (request.optString("name") != safeName) { request.put("name", safeName); changed = true }
                if (offer.has("revision") && request.optString("revision") != offer.optString("revision")) {
                    request.put("revision", offer.optString("revision")); changed = true
                }
                // requestedDestination is stored without setting changed.
                if (offer.has("requestedDestination")) request.put("requestedDestination", offer.optString("requestedDestination"))
                // The status is moved only for a request that was already known and only when the
                // update opens a review. New requests stay pending.
                if (previousReview != null && update.opensReview) {
                    request.put("status", update.status); changed = true
                }
                // The connection is kept only when it exactly matches a SyncTransport.Mode name.
                if (offer.has("connection")) offer.optString("connection").takeIf {
                    SyncTransport.Mode.entries.any { mode -> mode.name == it }
                }?.let { mode ->
                    if (request.optString("connection") != mode) { request.put("connection", offer.getString("connection")); changed = true }
                }
                if (offer.has("mode")) {
                    val type = offer.getString("mode")
                    // An unknown mode aborts the whole transaction.
                    require(SyncPlan.Mode.entries.any { it.name == type }) { "Unsupported sync mode" }
                    // Options are compared as parsed values rather than as raw JSON text.
                    val optionsChanged = SyncOptionsJson.read(request.optJSONObject("options")) != SyncOptionsJson.read(offer.optJSONObject("options"))
                    if (request.optString("mode") != type || request.optBoolean("deleteSync") != offer.optBoolean("deleteSync")) {
                        request.put("mode", type).put("deleteSync", offer.optBoolean("deleteSync"))
                        changed = true
                    }
                    if (optionsChanged) { request.put("options", json(SyncOptionsJson.read(offer.optJSONObject("options")))); changed = true }
                }
                if (update.retryChanged) {
                    request.put("retryToken", offer.optString("retryToken"))
                    changed = true
                }
                // Only pending requests are queued for notification. The same request can be added
                // more than once and is deduplicated later.
                if (update.notify && request.optString("status") == "pending") notify += request
                // An accepted request whose destination folder no longer exists is marked removed.
                if (request.optString("status") == "accepted" &&
                    SyncFolders.list(cfg).none { it.id == request.optString("destination") }) request.put("status", "removed")
            }
            cfg.put("folderRequests", requests)
            // The order is applied after the requests are updated, because applyCloudOrder only
            // considers accepted requests.
            if (applyCloudOrder(cfg, orderOffers)) changed = true
        }
        // Shown once per batch, however many pairs were removed.
        if (unpaired) DuplicateScanCompletion.success("The paired device removed a folder pair. Your files are retained.", "Folder pair removed")
        // Requests bound to trusted destinations are accepted without review.
        autoApprovePending(c, peerId)
        // Read after auto-approval, so requests that were approved automatically are no longer
        // pending and get no notification.
        val originalStates = DeviceSync.store.readPeerUi(peerId).optJSONObject("folderRequests")
        // Duplicates are removed by id, keeping the first entry.
        val currentPending = notify.distinctBy { it.getString("id") }
            .filter { originalStates?.optJSONObject(it.getString("id"))?.optString("status") == "pending" }
        currentPending.forEach { notification(c, it, peerId) }
        if (changed) { SyncSchedule.sync(c); SyncPairing.notifyChanged() }
        // Replies are rebuilt from the latest stored request state.
        val current = DeviceSync.store.readPeerUi(peerId)
        val currentRequests = current.optJSONObject("folderRequests") ?: JSONObject()
        val superseded = supersededSources(current)
        // Produces one reply per offered id that has a stored request and is not superseded.
        // Options are sent in their saved form, and JSON nulls become null.
        return JSONArray((0 until offers.length()).mapNotNull { index ->
            val id = offers.getJSONObject(index).getString("id")
            currentRequests.optJSONObject(id)?.takeIf { id !in superseded }?.let { request ->
                JSONObject(SyncFolderWire.reply { key ->
                    if (key == "options") request.optJSONObject(key)?.let { SyncOptionsJson.read(it).saved() }
                    else request.opt(key).takeIf { it != JSONObject.NULL }
                })
            }
        })
    }

    /**
     * Reorders received folders to match the sender's advertised order. The lambda maps a folder
     * to its remoteId only when the folder is received and its request belongs to the selected
     * peer, is accepted and points at that folder; every other folder maps to null. A null result
     * from apply returns false. The revision is stored even when the rows are unchanged, and true
     * is returned only when the rows actually change.
     */
    private fun applyCloudOrder(cfg: JSONObject, advertised: Map<String, SyncFolderOrder.Entry>): Boolean {
        val peerId = SyncPeers.selected(cfg)
        val requests = cfg.optJSONObject("folderRequests") ?: return false
        val folders = SyncFolders.list(cfg)
        val applied = SyncFolderOrder.apply(
            folders,
            cfg.optLong("receivedFolderOrderRevision", -1L),
            advertised,
        ) { folder ->
            requests.optJSONObject(folder.remoteId)?.takeIf {
                folder.received &&
                    it.optString("pair") == peerId &&
                    it.optString("status") == "accepted" &&
                    it.optString("destination") == folder.id
            }?.let { folder.remoteId }
        } ?: return false
        cfg.put("receivedFolderOrderRevision", applied.revision)
        if (folders == applied.rows) return false
        SyncFolders.reorder(cfg, applied.rows)
        return true
    }

    /**
     * Builds the reply for one accepted, non-superseded request of the selected peer, together
     * with SyncFolders.exported. Returns null when the request is missing or does not qualify.
     */
    internal fun acceptance(cfg: JSONObject, requestId: String): SyncFolderControl.Acceptance<JSONArray>? {
        val request = cfg.optJSONObject("folderRequests")?.optJSONObject(requestId)?.takeIf {
            it.optString("status") == "accepted" && it.optString("pair") == SyncPeers.selected(cfg) &&
                requestId !in supersededSources(cfg)
        } ?: return null
        val reply = JSONObject(SyncFolderWire.reply { key ->
            if (key == "options") request.optJSONObject(key)?.let { SyncOptionsJson.read(it).saved() }
            else request.opt(key).takeIf { it != JSONObject.NULL }
        })
        return SyncFolderControl.Acceptance(
            JSONArray().put(reply),
            SyncFolders.exported(cfg),
        )
    }

    /**
     * Collects the remote ids that SyncFolderOfferInbox marks as superseded, passing each folder's
     * stored epoch looked up by local id. With no epochs map the set is empty.
     */
    private fun supersededSources(cfg: JSONObject): Set<String> {
        val epochs = cfg.optJSONObject("folderCloudEpochs") ?: return emptySet()
        return SyncFolders.list(cfg).mapNotNullTo(mutableSetOf()) {
            SyncFolderOfferInbox.supersededSource(
                it.remoteId,
                it.received,
                epochs.optString(it.id),
            )
        }
    }

    /**
     * Accepts pending requests whose destination is a received folder marked trustedCloud. Nothing
     * runs unless "pairedHost" is present and the peer is not being unpaired. Each request is
     * accepted in its own acceptFolderMapping call. A failure is logged as deferred, the request
     * stays pending for manual review, and the loop moves on to the next request.
     */
    private fun autoApprovePending(c: Context, peerId: String) {
        val state = DeviceSync.store.readPeerUi(peerId)
        if (!state.has("pairedHost") || SyncUnpair.blocked(state, peerId)) return
        val trusted = SyncFolders.list(state).filterTo(mutableSetOf()) {
            it.trustedCloud && it.received
        }.map { it.id }.toSet()
        // This filter uses the earlier snapshot, so the checks inside the lambda repeat against
        // the holder.
        for (request in pending(state).filter { it.optString("destination") in trusted }) {
            runCatching {
                DeviceSync.acceptFolderMapping(c, peerId) { holder ->
                    val mapped = holder.getJSONObject("folderRequests").getJSONObject(request.getString("id"))
                    // The request may have been decided since the snapshot, so its status is
                    // checked again.
                    check(mapped.optString("status") == "pending")
                    val folder = SyncFolders.list(holder).firstOrNull { it.id == mapped.optString("destination") }
                        ?: error("Choose a destination before trusting this folder")
                    // SyncFolderTrust also receives whether that folder is currently running for
                    // this peer.
                    check(SyncFolderTrust.allows(holder, mapped, folder, DeviceSync.folderRunning(peerId, folder.id))) {
                        "Review this folder change manually"
                    }
                    val destination = File(folder.path)
                    // map marks the request accepted, and only then is the directory created.
                    map(holder, mapped, destination.path)
                    check(destination.isDirectory || destination.mkdirs()) {
                        "Could not create receiving folder"
                    }
                    mapped.put("localName", destination.name)
                }
                SyncDiagnostics.event(
                    "folder.auto_approved",
                    mapOf("peer" to SyncDiagnostics.ref(peerId), "folder" to SyncDiagnostics.ref(request.getString("id"))),
                )
                // Uses the same tag and id as notification, which removes the invitation for a
                // request that no longer needs review.
                c.getSystemService(NotificationManager::class.java)
                    .cancel("sync-folder:$peerId:${request.getString("id")}", 47841)
                SyncPairing.notifyChanged()
            }.onFailure { SyncDiagnostics.event("folder.auto_approval_deferred", error = it) }
        }
    }

    /**
     * Binds a request to the local folder at path and marks the request accepted. It works out the
     * current edit target, refuses a path already linked to another remote id unless
     * replaceExisting is set, and, when replacing, releases other requests from the same pair that
     * point at that folder. It then adds or reuses the folder for path, drops the old edit target
     * if it is a different folder, and stamps the destination with the request's remote id.
     */
    internal fun map(cfg: JSONObject, request: JSONObject, path: String, replaceExisting: Boolean = false) {
        val canonical = File(path).canonicalPath
        val folders = SyncFolders.list(cfg)
        val editTarget = SyncReceivingDestination.current(folders, request.getString("id"), request.optString("destination"), ::binding)
        // Paths are compared in canonical form, so "/a/../b" and "/b" match the same folder.
        val targetId = folders.firstOrNull { File(it.path).canonicalPath == canonical }
        // An unlinked folder, or one linked to this same request id, is accepted. Any other linked
        // folder is refused.
        check(replaceExisting || targetId == null || targetId.remoteId.isBlank() || targetId.remoteId == request.getString("id")) {
            "This destination is already linked to another shared folder"
        }
        if (replaceExisting && targetId != null && targetId.remoteId != request.getString("id")) {
            cfg.optJSONObject("folderRequests")?.keys()?.asSequence()?.toList()?.forEach { key ->
                val old = cfg.getJSONObject("folderRequests").getJSONObject(key)
                if (old.optString("pair") == request.optString("pair") &&
                    old.optString("destination") == targetId.id && key != request.getString("id")) {
                    // The other request loses its destination and is marked removed, so only this
                    // request points at the folder.
                    old.put("status", "removed").remove("destination")
                }
            }
            // Outgoing offers are keyed by local folder id, so this drops this device's own offer
            // of that folder.
            cfg.optJSONObject("folderOffers")?.remove(targetId.id)
        }
        val destinationId = SyncFolders.add(cfg, path)
        // When an edit moves the request to a different folder, the old binding row is dropped. It
        // is kept if it is the same folder.
        SyncFolders.write(cfg, SyncFolders.list(cfg).filterNot {
            it.id == editTarget?.id && it.id != destinationId
        }.map { folder ->
            if (folder.id == destinationId) folder.copy(
                remoteId = request.getString("id"),
                enabled = true,
                displayName = if (request.optString("tool").isBlank()) folder.displayName else request.getString("name"),
                useDefaults = if (request.optString("tool").isBlank()) folder.useDefaults else false,
                tool = request.optString("tool"),
                trustedCloud = folder.trustedCloud && folder.received &&
                    folder.remoteId == request.getString("id"),
            ) else folder
        })
        // The "previous" snapshot is cleared once the request is accepted.
        request.put("destination", destinationId).put("status", "accepted").remove("previous")
    }

    /** Resolves the receiving folder for a new invitation under the chosen path. */
    internal fun destination(cfg: JSONObject, request: JSONObject, path: String, name: String): File =
        SyncDestination.receiving(File(path), name)

    // Looks up the request by remote ID for this pair, else by its local destination.
    private fun receivingReceipt(
        cfg: JSONObject,
        folder: SyncFolders.Folder,
        peerId: String,
    ): JSONObject? {
        val requests = cfg.optJSONObject("folderRequests")
        // A match by remote id counts only for the same pair. The fallback returns the first
        // request whose destination is this folder.
        requests?.optJSONObject(folder.remoteId)?.takeIf { it.optString("pair") == peerId }?.let { return it }
        return requests?.keys()?.asSequence()
            ?.mapNotNull(requests::optJSONObject)
            ?.firstOrNull { it.optString("destination") == folder.id }
    }

    /**
     * Passes the receipt's destination and status, or null when no request matches.
     */
    internal fun receivingConsent(cfg: JSONObject, folder: SyncFolders.Folder, peerId: String): Boolean =
        SyncReceivingConsent.allows(
            folder.id,
            receivingReceipt(cfg, folder, peerId)?.let {
                SyncReceivingConsent.Receipt(it.optString("destination"), it.optString("status"))
            },
        )

    /**
     * The revision is empty when there is no matching request.
     */
    internal fun receivingBinding(cfg: JSONObject, folder: SyncFolders.Folder, peerId: String): SyncReceivingPolicy.Binding =
        SyncReceivingPolicy.Binding(
            folder.path,
            SyncOptionsJson.effective(cfg, folder),
            folder.mode,
            receivingReceipt(cfg, folder, peerId)?.optString("revision") ?: "",
            folder.tool,
        )

    // The receipt is found by remote ID, or by local destination for this pair.
    internal fun receivingRecycleAllowed(cfg: JSONObject, folder: SyncFolders.Folder, peerId: String): Boolean {
        val byRemote = cfg.optJSONObject("folderRequests")
        // Looks up by remote id when the folder has one. Otherwise it looks up by destination
        // together with pair.
        val history = if (folder.remoteId.isNotBlank()) {
            byRemote?.optJSONObject(folder.remoteId)
        } else {
            byRemote?.keys()?.asSequence()
                ?.mapNotNull(byRemote::optJSONObject)
                ?.firstOrNull { it.optString("destination") == folder.id && it.optString("pair") == peerId }
        }
        // Always false for a folder that was not received. A receipt belonging to another pair is
        // treated as no receipt.
        return folder.received && SyncReceivingConsent.canRecycle(
            folder.id,
            folder.mode,
            history?.takeIf { it.optString("pair") == peerId }?.let {
                SyncReceivingConsent.Receipt(
                    it.optString("destination"),
                    it.optString("status"),
                    it.optString("mode"),
                    it.optBoolean("deleteSync"),
                )
            },
        )
    }

    /**
     * A request that already has a destination is treated as a change to an existing pair rather
     * than a new invitation.
     */
    fun isEdit(request: JSONObject): Boolean = request.optString("destination").isNotBlank()

    /**
     * Passed as a function reference to SyncReceivingDestination, both here and in map.
     */
    fun binding(folder: SyncFolders.Folder): SyncReceivingDestination.Binding =
        SyncReceivingDestination.Binding(folder.id, folder.remoteId, folder.received)

    internal fun editDestination(cfg: JSONObject, request: JSONObject): SyncFolders.Folder =
        SyncReceivingDestination.edit(
            SyncFolders.list(cfg),
            request.getString("id"),
            request.optString("destination"),
            request.optString("requestedDestination"),
            ::binding,
        )

    /**
     * Passes the consentVersion of the request as read here. If the sender changes the request
     * before accept runs, accept's check fails.
     */
    fun acceptEdit(c: Context, request: JSONObject) {
        val cfg = DeviceSync.store.readPeerUi(request.getString("pair"))
        val destination = editDestination(cfg, request)
        accept(c, request.getString("id"), destination.path, destination.name, request.getString("pair"), consentVersion(request))
    }

    /**
     * revision stays null when the key is absent, so an absent revision and an empty one stay
     * distinct.
     */
    private fun reviewPolicy(request: JSONObject): SyncFolderOfferReview.Policy =
        SyncFolderOfferReview.Policy(
            mode = request.optString("mode"),
            twoWayDeletion = request.optBoolean("deleteSync"),
            options = SyncOptionsJson.read(request.optJSONObject("options")),
            requestedDestination = request.optString("requestedDestination"),
            revision = if (request.has("revision")) request.optString("revision") else null,
        )

    /**
     * carriesPolicy is true only when the offer contains "mode".
     */
    private fun inboxOffer(offer: JSONObject): SyncFolderOfferInbox.Offer =
        SyncFolderOfferInbox.Offer(
            policy = reviewPolicy(offer),
            carriesPolicy = offer.has("mode"),
            carriesDestination = offer.has("requestedDestination"),
            retryToken = offer.optString("retryToken"),
        )

    internal fun requiresOfferReview(previous: JSONObject, offer: JSONObject): Boolean =
        SyncFolderOfferInbox.requiresReview(reviewPolicy(previous), inboxOffer(offer))

    /**
     * Serialises every field the user approves into one JSON array string. Mode TWO_WAY, no
     * deletion and empty strings give ["TWO_WAY",false,K,"","","",""], where K is the options'
     * consent key. A change to any of these fields yields a different string.
     */
    fun consentVersion(request: JSONObject): String {
        val policy = reviewPolicy(request)
        return JSONArray(listOf(
            policy.mode,
            policy.twoWayDeletion,
            policy.options.consentKey(),
            policy.revision ?: "",
            policy.requestedDestination,
            request.optString("destination"),
            request.optString("tool"),
        )).toString()
    }

    /**
     * Marks a pending request declined. If expectedConsent is given, it must still match the
     * request's consentVersion. After the update, the invitation notification is cancelled and
     * pairing is refreshed.
     */
    fun decline(c: Context, id: String, peerId: String, expectedConsent: String? = null) {
        DeviceSync.init(c)
        DeviceSync.store.updatePeer(peerId) { cfg ->
            val request = cfg.getJSONObject("folderRequests").getJSONObject(id)
            check(request.optString("status") == "pending") { "This invitation is no longer pending" }
            expectedConsent?.let { check(it == consentVersion(request)) { "The sender changed this invitation. Review it again." } }
            request.put("status", "declined")
        }
        c.getSystemService(NotificationManager::class.java)
            .cancel("sync-folder:$peerId:$id", 47841)
        SyncDiagnostics.event("folder.declined", mapOf("folder" to SyncDiagnostics.ref(id), "peer" to SyncDiagnostics.ref(peerId)))
        SyncPairing.notifyChanged(); SyncPairing.refresh(c)
    }

    /**
     * Accepts a pending request inside acceptFolderMapping. expectedMode is compared with
     * consentVersion, not with a mode name. The destination is the existing binding for an edit,
     * the active profile's tool root for a tool folder, or a folder resolved under path otherwise.
     * After the update, the notification is cancelled and the acceptance is delivered to the peer.
     */
    fun accept(c: Context, id: String, path: String, folderName: String? = null, peerId: String = SyncPeers.selected(DeviceSync.config(c)), expectedMode: String? = null) {
        DeviceSync.acceptFolderMapping(c, peerId) { cfg ->
            val request = cfg.getJSONObject("folderRequests").getJSONObject(id)
            expectedMode?.let { check(it == consentVersion(request)) { "The sender changed this invitation. Review it again." } }
            check(request.getString("pair") == cfg.getJSONObject("peer").getString("id") && request.getString("status") == "pending") {
                "This invitation is no longer pending"
            }
            val tool = request.optString("tool")
            val destination = if (isEdit(request)) {
                File(editDestination(cfg, request).path)
            } else {
                if (tool.isNotBlank()) {
                    // Tool folders live under the active profile and need two-way mode.
                    val profileId = GalleryProfiles.active(c).id
                    check(ProfileSecurity.authorized(c, profileId)) { "Unlock this profile first" }
                    // require throws IllegalArgumentException when a tool request is in any other
                    // mode.
                    require(request.optString("mode") == "TWO_WAY")
                    ToolSyncData.root(c, profileId, tool)
                } else {
                    destination(
                        cfg, request, path,
                        folderName ?: request.getString("name")
                    )
                }
            }
            // replaceExisting is true, so a folder already linked to another request from this
            // pair is taken over.
            map(cfg, request, destination.path, replaceExisting = true)
            check(destination.isDirectory || destination.mkdirs()) { "Could not create the receiving folder" }
            request.put("localName", destination.name)
        }
        SyncDiagnostics.event("folder.accepted", mapOf("folder" to SyncDiagnostics.ref(id), "peer" to SyncDiagnostics.ref(peerId)))
        c.getSystemService(NotificationManager::class.java).cancel("sync-folder:$peerId:$id", 47841)
        SyncPairing.notifyChanged(); SyncPairing.deliverFolderAcceptance(c, peerId, id)
    }

    /**
     * Applies the peer's replies and its current offer list. Only a non-queued call treats remote
     * as the complete catalogue and applies its order. A drop in the folder count is read as a
     * removed pair. Afterwards, accepted notices are flushed and the next accepted run is
     * considered.
     */
    fun replies(
        c: Context,
        replies: JSONArray,
        remote: JSONArray,
        peerId: String = SyncPeers.selected(DeviceSync.config(c)),
        queued: Boolean = false,
    ) {
        var changed = false; var unpaired = false
        DeviceSync.store.updatePeer(peerId) { cfg ->
            val before = SyncFolders.list(cfg).size
            if (queued) SyncUnpair.requireActive(cfg, peerId)
            changed = SyncFolderReplyState.apply(cfg, replies, remote, completeCatalog = !queued)
            val offered = (0 until remote.length()).map(remote::getJSONObject)
            val orderOffers = offered.associate {
                it.optString("id") to SyncFolderOrder.Entry(
                    it.optLong("folderOrderPosition", -1L),
                    it.optLong("folderOrderRevision", -1L),
                )
            }
            if (!queued && applyCloudOrder(cfg, orderOffers)) changed = true
            unpaired = SyncFolders.list(cfg).size < before
        }
        if (unpaired) DuplicateScanCompletion.success("The paired device removed a folder pair. Your files are retained.", "Folder pair removed")
        if (changed) { SyncSchedule.sync(c); SyncPairing.notifyChanged() }
        flushAccepted(c)
        maybeAutoRun(c, peerId)
    }

    /**
     * Used for UI notices and delayed retries. scheduled is only read or changed on this handler's
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val scheduled = mutableSetOf<String>()

    /**
     * One worker runs flush, run and auto-run jobs one at a time, so their reads and claims never
     * overlap.
     */
    private val noticeWorker = Executors.newSingleThreadExecutor()
    private val flushingNotices = AtomicBoolean(false)

    /**
     * compareAndSet makes overlapping calls return at once while one flush is queued or running.
     * The flag is cleared in finally. For each peer, notices are claimed in an update only when
     * some are pending. On the main thread each notice is shown with a Run action, and then the
     * next auto-run is checked even when there were no notices.
     */
    fun flushAccepted(c: Context) {
        if (!flushingNotices.compareAndSet(false, true)) return
        val app = c.applicationContext
        noticeWorker.execute {
            try {
        for (record in SyncPeers.views(DeviceSync.config(app))) {
            val peerId = SyncPeers.selected(record)
            val notices = if (SyncFolderReplyState.hasPendingNotices(record)) {
                var claimed: List<SyncAcceptedFolderRun.Notice> = emptyList()
                DeviceSync.store.updatePeer(peerId) { state ->
                    claimed = SyncFolderReplyState.claimNotices(state)
                }
                claimed
            } else {
                emptyList()
            }
            main.post {
                notices.forEach { notice ->
                    SyncAutoRun.markAttempt(peerId, notice.folderId)
                    DuplicateScanCompletion.successAction(
                        notice.message, "Folder pairing accepted", "Run"
                    ) { runAccepted(app, peerId, notice.folderId, notice.version, false) }
                }
                maybeAutoRun(app, peerId)
            }
        }
            } catch (error: Throwable) {
                SyncDiagnostics.event("folder.notice_flush_failed", error = error)
            } finally {
                flushingNotices.set(false)
            }
        }
    }

    /**
     * Attempts to start the accepted run for one folder. Messages are shown only when not
     * automatic. It returns early when sync is disabled, the folder is not runnable, there is no
     * single accepted run, or the version cannot be claimed. If another sync is busy, it retries
     * after 2000 ms. Otherwise it claims the run in an update, which rechecks that sync is
     * enabled, and starts the queue on success.
     */
    private fun runAccepted(c: Context, peerId: String, id: String, version: String, automatic: Boolean) {
        noticeWorker.execute {
            val cfg = runCatching { DeviceSync.store.readPeerUi(peerId) }.getOrNull() ?: return@execute
            fun message(value: String) {
                if (!automatic) main.post { DuplicateScanCompletion.success(value, "Device sync") }
            }
            val ids = SyncRunnableFolders.ids(cfg, listOf(id))
            if (!DeviceSync.enabled(c) || ids.isEmpty()) {
                return@execute message(
                    if (DeviceSync.enabled(c)) SyncRunnableFolders.unavailableMessage(cfg, listOf(id))
                    else "Enable device sync first."
                )
            }
            val run = SyncFolderReplyState.acceptedRuns(cfg, ids)
                .singleOrNull()
                ?: return@execute message("This pairing has changed or was already submitted. Use the folder’s Run button to run it again.")
            if (!run.canClaim(version, System.currentTimeMillis(), automatic)) {
                return@execute message("This pairing has changed or was already submitted. Use the folder’s Run button to run it again.")
            }
            val key = SyncRunEligibility.Key(peerId, id)
            val alreadyActive = key in SyncRunQueue.inFlight()
            // Wait for another running sync unless this folder is already in flight.
            if (!alreadyActive && (DeviceSync.isTransferring() || SyncRunQueue.active)) {
                message("Waiting for the current sync to finish.")
                return@execute scheduleAuto(c, peerId, 2000L)
            }
            var claimed = false
            val claim = runCatching {
                // Sync is checked again at the persistence boundary.
                if (DeviceSync.enabled(c)) {
                    DeviceSync.store.updatePeer(peerId) { current ->
                        claimed = SyncFolderReplyState.claimRun(
                            current,
                            id,
                            version,
                            System.currentTimeMillis(),
                            automatic,
                        )
                    }
                }
                claimed
            }
            claim.exceptionOrNull()?.let { error ->
                SyncDiagnostics.event(
                    "folder.acceptance_claim_failed",
                    error = error,
                )
            }
            // When the folder is already in flight, a successful claim starts nothing new and
            // falls through to the message branch.
            if (claim.getOrNull() == true && !alreadyActive) {
                SyncAutoRun.markAttempt(peerId, id)
                runCatching { SyncRunQueue.start(c, peerId, listOf(id)) }.onFailure {
                    main.post {
                        DuplicateScanCompletion.success(
                            it.message ?: "Sync could not start",
                            "Sync could not start",
                        )
                    }
                }
                maybeAutoRun(c, peerId)
            } else {
                // The message is chosen in this order: the claim's exception message, then
                // "already syncing", then the generic text. A failed claim retries after 2000 ms;
                // otherwise the next run is checked.
                message(claim.exceptionOrNull()?.message ?: if (alreadyActive && claim.getOrNull() == true) "This folder is already syncing." else "This pairing has changed or was already submitted. Use the folder’s Run button to run it again.")
                if (claim.isFailure) scheduleAuto(c, peerId, 2000L) else maybeAutoRun(c, peerId)
            }
        }
    }

    private fun scheduleAuto(c: Context, peerId: String, delay: Long) {
        // Runs on the main thread. scheduled allows one delayed check per peer, so a later call
        // during that window is dropped even with a shorter delay: 2000 ms followed by 500 ms
        // keeps only the 2000 ms check.
        main.post { if (scheduled.add(peerId)) main.postDelayed({ scheduled.remove(peerId); maybeAutoRun(c, peerId) }, delay) }
    }

    // Starts the next accepted folder run, or schedules it when it must wait.
    private fun maybeAutoRun(c: Context, peerId: String) {
        noticeWorker.execute {
            if (!DeviceSync.enabled(c)) return@execute
            val cfg = runCatching { DeviceSync.store.readPeerUi(peerId) }.getOrNull() ?: return@execute
            val now = System.currentTimeMillis()
            // A positive wait schedules a later check. Otherwise the chosen run starts as
            // automatic.
            val run = SyncAcceptedFolderRun.next(SyncFolderReplyState.acceptedRuns(cfg), now)
                ?: return@execute
            val wait = run.waitMillis(now)
            if (wait > 0L) scheduleAuto(c, peerId, wait)
            else runAccepted(c, peerId, run.folderId, run.version, true)
        }
    }

    /**
     * Posts an invitation or change notice for one request unless sync notices are hidden or
     * notifications are disabled. The tag holds the peer and request id, so each request has its
     * own notification that is replaced on repeat. The same tag is used by the cancel calls in
     * accept, decline and autoApprovePending.
     */
    private fun notification(c: Context, request: JSONObject, peerId: String) {
        if (SyncPreferences.hidden(c)) return
        val manager = c.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            "sync_folder_requests", "Shared sync folders", NotificationManager.IMPORTANCE_DEFAULT))
        val open = Intent(c, MainActivity::class.java).putExtra("showDeviceSync", true)
            .putExtra("sync.page", "Sync").putExtra("sync.peer", peerId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code comes from peerId, so each peer has its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(c, peerId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val peerName = DeviceSync.store.readPeerUi(peerId).optJSONObject("peer")?.optString("name", "Paired device")
        val edit = isEdit(request)

        val text = if (edit) "$peerName changed ${request.optString("name")}. Review and accept the changes."
        else "$peerName is sharing ${request.optString("name")}. Choose your destination."
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return
        // runCatching means a failing notify call is dropped without an error.
        runCatching { manager.notify(
            "sync-folder:$peerId:${request.getString("id")}", 47841,
            NotificationCompat.Builder(c, "sync_folder_requests")
                .setSmallIcon(R.drawable.ic_move)
                .setContentTitle(if (edit) "Approve folder changes" else "Choose sync destination")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pending).setAutoCancel(true).build(),
        ) }
    }
}
