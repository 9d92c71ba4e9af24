/*
 * Runs a two-device handshake that moves the Cloud role of one synced folder pair from one device
 * to the other. Each proposal is a JSON record in the peer config under a random change id, and
 * the Context overloads wrap the pure JSON functions in DeviceSync.store.updatePeer. A change
 * flows in this order: propose writes a ten-minute offer, outgoing rewrites every record into the
 * peer's point of view, and receive admits or advances records by SyncCloudHandoff rules. decide
 * records the local answer, and apply commits the new folder settings and invitation once a peer
 * update asks for it. folderCloudEpochs holds the last applied change id per folder; it serves as
 * the base of new offers and makes a repeated apply return early.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateScanCompletion
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object SyncFolderCloud {
    private const val KEY = "folderCloudChanges"

    /**
     * Creates and attaches an empty map when it is missing, so later puts persist in cfg; rows and
     * the queries built on it only read and never add the key.
     */
    private fun records(cfg: JSONObject) =
        cfg.optJSONObject(KEY) ?: JSONObject().also { cfg.put(KEY, it) }

    /**
     * Falls back to an empty value when no change was ever applied to the folder; that value is
     * compared against offers as their base.
     */
    private fun epoch(cfg: JSONObject, id: String) = cfg.optJSONObject("folderCloudEpochs")?.optString(id).orEmpty()

    private fun rows(cfg: JSONObject): List<JSONObject> = cfg.optJSONObject(KEY)?.let { items ->
        items.keys().asSequence().map(items::getJSONObject).toList()
    } ?: emptyList()

    /**
     * Only records for this folder count, and a record without an expires field is judged with an
     * expiry of 0.
     */
    fun pending(cfg: JSONObject, id: String, now: Long = System.currentTimeMillis()) =
        rows(cfg).any { it.optString("folder") == id && SyncCloudHandoff.blocksTransfer(it.phase(), it.optLong("expires"), now) }

    /**
     * Returns the records that SyncCloudHandoff.needsReview says still await a local answer at the
     * current time.
     */
    fun incoming(cfg: JSONObject): List<JSONObject> {
        val now = System.currentTimeMillis()
        return rows(cfg).filter { SyncCloudHandoff.needsReview(it.optBoolean("origin"), it.phase(), it.optLong("expires"), now) }
    }

    private fun JSONObject.phase() = optString("status").let { SyncCloudHandoff.Phase.read(it) }

    private fun JSONObject.identity() = SyncCloudHandoff.Identity(
        getString("folder"), getString("remote"), getString("base"), getBoolean("cloudHere"),
    )

    private fun JSONObject.handoffPolicy() = SyncCloudHandoff.Policy(
        SyncOptionsJson.read(getJSONObject("options")), getLong("scheduleHours"), optString("connection"),
    )

    /**
     * Mode.valueOf throws IllegalArgumentException when the stored name is not a SyncPlan.Mode
     * entry.
     */
    internal fun keepFlow(mode: String) = SyncCloudHandoff.reverseMethod(SyncPlan.Mode.valueOf(mode)).name

    /**
     * Throws instead of returning null, so every caller fails fast when the folder pair is gone.
     */
    private fun folder(cfg: JSONObject, id: String) = SyncFolders.list(cfg).firstOrNull { it.id == id }
        ?: throw IllegalStateException("This folder pair was removed")

    /**
     * The invitation is looked up by role. A received folder uses folderRequests keyed by its
     * remote id, and only if that entry's destination points back to this folder. An offered
     * folder uses folderOffers keyed by its own id. The mapping counts as accepted only when that
     * invitation belongs to the currently selected pair and has status accepted.
     */
    private fun savedMapping(cfg: JSONObject, folder: SyncFolders.Folder): SyncCloudHandoff.SavedMapping {
        val pair = SyncPeers.selected(cfg)
        val invite = if (folder.received) cfg.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
            ?.takeIf { it.optString("destination") == folder.id }
        else cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
        return SyncCloudHandoff.SavedMapping(
            folder.id, folder.remoteId, epoch(cfg, folder.id), folder.received,
            invite != null && invite.optString("pair") == pair && invite.optString("status") == "accepted",
        )
    }

    /**
     * Snapshots the folder's current mode, effective options, connection and schedule. For a
     * received folder whose remote entry exists, the remote's scheduleHours wins, defaulting to
     * 24. Otherwise SyncSchedule.effective applies.
     */
    private fun policy(cfg: JSONObject, folder: SyncFolders.Folder): JSONObject {
        val remotes = cfg.optJSONArray("remoteFolders") ?: JSONArray()
        val remote = (0 until remotes.length()).map(remotes::getJSONObject)
            .firstOrNull { it.optString("id") == folder.remoteId }
        val remoteHours = remote?.optInt("scheduleHours", 24)
        return JSONObject()
            .put("mode", folder.mode)
            .put("options", SyncOptionsJson.effective(cfg, folder).json())
            .put("connection", folder.connection)
            .put("scheduleHours", if (folder.received && remoteHours != null) remoteHours else SyncSchedule.effective(cfg, folder))
    }

    /**
     * Checks the request's stored current policy and target policy against the live folder. A
     * connection is accepted only if it exactly names a SyncTransport.Mode entry.
     */
    private fun validatePolicy(cfg: JSONObject, request: JSONObject, folder: SyncFolders.Folder) {
        val current = request.getJSONObject("policy")
        SyncCloudHandoff.requirePolicy(
            folder.mode, SyncOptionsJson.effective(cfg, folder), current.getString("mode"), current.handoffPolicy(),
            request.getString("targetMode"), request.getJSONObject("targetPolicy").handoffPolicy(), folder.tool,
        ) { connection -> SyncTransport.Mode.entries.any { it.name == connection } }
    }

    /**
     * Builds the starting point for review: the sync direction reversed by keepFlow, with options
     * and schedule pinned from the policy snapshot. useDefaults is false so those pinned values
     * stay explicit.
     */
    internal fun draft(cfg: JSONObject, id: String): SyncFolders.Folder {
        val folder = folder(cfg, id)
        val policy = policy(cfg, folder)
        return folder.copy(
            mode = keepFlow(folder.mode), options = SyncOptionsJson.read(policy.getJSONObject("options")),
            useDefaults = false, scheduleHours = policy.getInt("scheduleHours"), displayName = folder.name,
        )
    }

    /**
     * Preconditions come first, through requireProposal: the saved mapping, the peer's advertised
     * folderCloudVersion of at least 1, and no blocking record for this folder. The edited folder
     * must then keep its id, path and remote id, and a tool folder must stay TWO_WAY.
     */
    internal fun propose(
        cfg: JSONObject, id: String, cloudHere: Boolean, now: Long, reviewed: SyncFolders.Folder = draft(cfg, id),
    ): String {
        val folder = folder(cfg, id)
        SyncCloudHandoff.requireProposal(savedMapping(cfg, folder), cloudHere,
            cfg.getJSONObject("peer").optInt("folderCloudVersion") >= 1, pending(cfg, id, now),
        )
        if (reviewed.id != folder.id || reviewed.path != folder.path || reviewed.remoteId != folder.remoteId) {
            throw IllegalStateException("Keep the accepted folders when changing Cloud")
        }
        if (folder.tool.isNotBlank() && reviewed.mode != "TWO_WAY") throw IllegalStateException("Tools use two-way sync")
        val targetPolicy = JSONObject().put("options", SyncOptionsJson.effective(cfg, reviewed).json())
            .put("connection", reviewed.connection)
            .put("scheduleHours", reviewed.scheduleHours ?: SyncSchedule.effective(cfg, reviewed))
        // Without a recorded Cloud side, infer it only when every folder shares one role.
        if (SyncPeers.localCloud(cfg) == null) {
            // Any recorded epoch means a change has already been applied, so inference is refused
            // even if all folders share one role.
            val history = cfg.has("folderCloudEpochs")
            // For example, one received and one offered folder give two distinct values and throw.
            // A config with no folders gives zero distinct values and throws too.
            if (history || SyncFolders.list(cfg).map { it.received }.distinct().size != 1) {
                throw IllegalStateException("Refresh the paired device before changing Cloud")
            }
            // A folder that was offered rather than received marks this device as the Cloud side.
            cfg.getJSONObject("peer").put("localCloud", !folder.received)
        }
        val change = UUID.randomUUID().toString()
        val records = records(cfg)
        // Earlier records for the same folder are dropped, so after a proposal each folder has at
        // most one record.
        records.keys().asSequence().filter { records.getJSONObject(it).optString("folder") == id }.toList()
            .forEach(records::remove)
        // The offer stays open for ten minutes.
        records.put(change, JSONObject().put("id", change).put("folder", id).put("remote", folder.remoteId)
            .put("base", epoch(cfg, id)).put("cloudHere", cloudHere).put("origin", true)
            .put("status", SyncCloudHandoff.Phase.OFFER.wire).put("expires", now + 600_000L)
            .put("policy", policy(cfg, folder)).put("targetMode", reviewed.mode)
            .put("targetPolicy", targetPolicy))
        // Validation reads back the stored record, so it checks the same policy snapshot and
        // target that outgoing will send.
        validatePolicy(cfg, records.getJSONObject(change), folder)
        return change
    }

    /**
     * The running-folder check and the proposal both run inside one updatePeer call, and the
     * outcome is reported through done by SyncControlEdits.submit.
     */
    fun propose(c: Context, peer: String, id: String, cloudHere: Boolean, reviewed: SyncFolders.Folder, done: (String?) -> Unit) =
        SyncControlEdits.submit(c, done) {
            DeviceSync.init(c)
            DeviceSync.store.updatePeer(peer) {
                if (DeviceSync.folderRunning(peer, id)) throw IllegalStateException("Stop this folder's sync before changing Cloud")
                propose(it, id, cloudHere, System.currentTimeMillis(), reviewed)
            }
        }

    /**
     * respond runs before any acceptance check, so its phase and expiry rules apply to declines as
     * well. Only an acceptance re-checks that the saved mapping still matches the request and that
     * the policy is still valid. The status is written last, so a throw leaves the stored status
     * unchanged.
     */
    internal fun decide(cfg: JSONObject, change: String, accept: Boolean, now: Long) {
        val records = records(cfg)
        val request = records.getJSONObject(change)
        val action = SyncCloudHandoff.respond(
            request.optBoolean("origin"), request.phase(), request.getLong("expires"), now, accept,
        )
        if (accept) {
            val folder = folder(cfg, request.getString("folder"))
            savedMapping(cfg, folder).requireChange(request.identity())
            validatePolicy(cfg, request, folder)
        }
        request.put("status", action.wire)
    }

    fun decide(c: Context, peer: String, change: String, accept: Boolean, done: (String?) -> Unit) =
        SyncControlEdits.submit(c, done) {
            DeviceSync.store.updatePeer(peer) {
                // getJSONObject throws if the change id is unknown, before the running check is
                // reached.
                val request = records(it).getJSONObject(change)
                val folderId = request.getString("folder")
                if (DeviceSync.folderRunning(peer, folderId)) throw IllegalStateException("Stop this folder's sync before changing Cloud")
                decide(it, change, accept, System.currentTimeMillis())
            }
        }

    private fun apply(cfg: JSONObject, request: JSONObject, now: Long) {
        val folder = folder(cfg, request.getString("folder"))
        val change = request.getString("id")
        val mapping = savedMapping(cfg, folder)
        // If the epoch already equals this change id, the change was committed before and nothing
        // is repeated.
        if (mapping.epoch == change) return
        mapping.requireChange(request.identity())
        validatePolicy(cfg, request, folder)
        val renewal = SyncCloudHandoff.CommittedMapping(
            request.identity(), SyncPlan.Mode.valueOf(request.getString("targetMode")),
            request.getJSONObject("targetPolicy").handoffPolicy(), now,
        )
        // Both old invitations are removed before the new one is written for whichever side now
        // holds the Cloud role.
        cfg.optJSONObject("folderRequests")?.remove(folder.remoteId)
        cfg.optJSONObject("folderOffers")?.remove(folder.id)
        val updated = folder.copy(
            mode = renewal.mode.name, received = renewal.received, connection = renewal.connection,
            options = renewal.options, useDefaults = renewal.useDefaults, scheduleHours = renewal.scheduleHours,
            nextScheduledAt = renewal.nextScheduledAt, trustedCloud = renewal.trustedCloud,
        )
        // The folder is replaced by id and every other folder is kept as it was.
        SyncFolders.write(cfg, SyncFolders.list(cfg).map { if (it.id == folder.id) updated else it })
        val invite = JSONObject().put("pair", SyncPeers.selected(cfg)).put("name", folder.name)
            .put("mode", updated.mode).put("options", updated.options.json())
            .put("connection", updated.connection).put("deleteSync", renewal.deleteSync)
            .put("status", "accepted").put("auto", renewal.autoRunOnAcceptance)
        // A Cloud-here mapping is stored as an offer keyed by the local folder id with an
        // acceptance notice version. Otherwise it is stored as a request keyed by the remote id
        // with destination set, so savedMapping finds it as accepted afterwards.
        val invitations = cfg.optJSONObject(if (renewal.cloudHere) "folderOffers" else "folderRequests")
            ?: JSONObject().also { cfg.put(if (renewal.cloudHere) "folderOffers" else "folderRequests", it) }
        invitations.put(
            if (renewal.cloudHere) folder.id else folder.remoteId,
            if (renewal.cloudHere) invite.put("id", folder.id).put("acceptanceNoticeVersion",
                SyncFolderReplyState.acceptanceVersion(folder.remoteId, updated.mode, updated.options, ""))
            else invite.put("id", folder.remoteId).put("destination", folder.id),
        )
        // put returns the existing map, so the elvis branch runs only when no epoch map exists
        // yet.
        cfg.optJSONObject("folderCloudEpochs")?.put(folder.id, change)
            ?: cfg.put("folderCloudEpochs", JSONObject().put(folder.id, change))
        // Deleting the pair's baseline makes the next sync of this folder start without the old
        // comparison state.
        cfg.remove("folderBaseline:${SyncPeers.selected(cfg)}:${folder.id}:${folder.remoteId}")
    }

    /**
     * Each record is copied through its text form, so stored records stay untouched. The identity
     * is reversed and origin flipped into the peer's view. The stored status is replaced only when
     * SyncCloudHandoff.outgoing returns a phase.
     */
    internal fun outgoing(cfg: JSONObject, now: Long = System.currentTimeMillis()): JSONArray =
        JSONArray(rows(cfg).map { row ->
            val identity = row.identity().reversed()
            val message = JSONObject(row.toString()).put("folder", identity.folder).put("remote", identity.remote)
                .put("cloudHere", identity.cloudHere).put("origin", !row.getBoolean("origin"))
            SyncCloudHandoff.outgoing(row.phase(), row.getLong("expires"), now)
                ?.let { message.put("status", it.wire) }
            message
        })

    internal fun receive(
        cfg: JSONObject, messages: JSONArray, now: Long, isRunning: (String) -> Boolean = { false },
    ): Boolean {
        // More than 1000 messages in one batch are rejected as a whole.
        if (messages.length() > 1_000) throw IllegalArgumentException("Too many Cloud requests")
        val before = cfg.toString()
        val records = records(cfg)
        for (i in 0 until messages.length()) {
            val message = messages.getJSONObject(i)
            // The id is validated before it is used as a record key.
            val change = message.getString("id"); SyncCloudHandoff.requireRequestId(change)
            // Messages for unknown folders, or whose identity does not match the saved mapping,
            // are skipped silently rather than failing the batch.
            val folder = SyncFolders.list(cfg).firstOrNull { it.id == message.optString("folder") } ?: continue
            val mapping = savedMapping(cfg, folder)
            val identity = message.identity()
            if (!mapping.matches(identity)) continue
            val current = records.optJSONObject(change)
            if (current == null) {
                // admitOffer decides whether an unseen id becomes a record; a null result skips
                // it. The busy check counts both blocking records and a running sync.
                val status = SyncCloudHandoff.admitOffer(
                    mapping, identity, message.phase(), message.optBoolean("origin"),
                    message.optLong("expires"), now, { pending(cfg, folder.id, now) || isRunning(folder.id) },
                ) ?: continue
                // The stored copy is always marked as not originating here, whatever the message
                // carries.
                val stored = JSONObject(message.toString()).put("origin", false).put("status", status.wire)
                if (status == SyncCloudHandoff.Phase.PENDING) {
                    validatePolicy(cfg, stored, folder)
                    // Only pending offers get their expiry replaced by the review deadline derived
                    // from the sender's expiry and now.
                    stored.put("expires", SyncCloudHandoff.reviewDeadline(stored.getLong("expires"), now))
                }
                // Finished records for this folder, in status done or declined, are cleared before
                // the new one is stored.
                records.keys().asSequence().toList().filter { key ->
                    records.getJSONObject(key).optString("folder") == folder.id &&
                        records.getJSONObject(key).optString("status") in setOf("done", "declined")
                }.forEach(records::remove)
                // Without a recorded Cloud side, infer it only when every folder shares one role.
                if (status == SyncCloudHandoff.Phase.PENDING && SyncPeers.localCloud(cfg) == null) {
                    val history = cfg.has("folderCloudEpochs")
                    if (history || SyncFolders.list(cfg).map(SyncFolders.Folder::received).distinct().size != 1) {
                        throw IllegalStateException("Refresh the paired device before changing Cloud")
                    }
                    cfg.getJSONObject("peer").put("localCloud", !folder.received)
                }
                records.put(change, stored)
                continue
            }
            // A known id must carry the same identity as the stored record, otherwise the batch
            // fails.
            current.identity().requireMatch(identity)
            val event = SyncCloudHandoff.peerUpdate(
                current.optBoolean("origin"), current.phase(), message.phase(),
                current.getLong("expires"), now, { isRunning(folder.id) },
            ) ?: continue
            // The mapping is committed before the status advances, so if apply throws the status
            // stays as it was.
            if (event.applyMapping) apply(cfg, current, now)
            current.put("status", event.next.wire)
        }
        // The config text is compared before and after, so any edit counts as a change.
        return before != cfg.toString()
    }

    fun receive(c: Context, peer: String, messages: JSONArray) {
        // An empty batch returns before any read or write of the peer store.
        if (messages.length() == 0) return
        val previous = DeviceSync.store.readPeer(peer)
        // Ids already awaiting review are remembered so that only newly arrived requests trigger a
        // notification.
        val before = incoming(previous).map { it.getString("id") }.toSet()
        var changed = false
        DeviceSync.store.updatePeer(peer) {
            changed = receive(it, messages, System.currentTimeMillis(), { folderId -> DeviceSync.folderRunning(peer, folderId) })
        }
        if (changed) {
            SyncSchedule.sync(c); SyncPairing.notifyChanged()
            val state = DeviceSync.store.readPeer(peer)
            // A folder whose epoch differs from the earlier snapshot had a change applied, and its
            // auto-run attempt is marked.
            SyncFolders.list(state).filter { folder -> epoch(state, folder.id) != epoch(previous, folder.id) }
                .forEach { folder -> SyncAutoRun.markAttempt(peer, folder.id) }
            incoming(state).filter { it.getString("id") !in before }.forEach { request ->
                val name = state.getJSONObject("peer").optString("name", "Paired device")
                Handler(Looper.getMainLooper()).post {
                    DuplicateScanCompletion.successAction(
                        "$name wants to change the Cloud device for ${folder(state, request.getString("folder")).name}.",
                        "Cloud change requested", "Review",
                    ) {
                        DeviceSync.selectPeer(c, peer)
                        // NEW_TASK is needed because this context may not be an Activity; the
                        // extras open the Sync page of device sync.
                        c.startActivity(Intent(c, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("showDeviceSync", true).putExtra("sync.page", "Sync"))
                    }
                }
            }
        }
    }

    internal fun learn(peer: String, authenticatedKey: String, version: Int, deviceId: String) =
        DeviceSync.store.updatePeerMetadata(peer) {
            // The authenticated key must match the stored key before any metadata is written.
            SyncTransferHello.requireCurrentKey(authenticatedKey, it.getString("key"))
            // Clamped to 0..1: for example 5 is stored as 1 and -2 as 0.
            it.put("folderCloudVersion", version.coerceIn(0, 1))
            if (deviceId.isNotBlank()) {
                // A device id that does not parse as a UUID throws IllegalArgumentException
                // through require(false).
                runCatching { UUID.fromString(deviceId) }.getOrElse { require(false) }
                // Once recorded, a different device id fails the check; a blank id leaves the
                // stored value as it was.
                check(it.optString("deviceId").isBlank() || it.getString("deviceId") == deviceId) {
                    "Paired device identity changed"
                }
                it.put("deviceId", deviceId)
            }
        }
}
