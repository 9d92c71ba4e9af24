/*
 * Reconciles the folder offers stored under "folderOffers" in a JSON config with replies from the
 * selected peer, then hands out the resulting notices and runs. apply matches each reply to an
 * offer of the selected pair and a local folder that was not received. It asks
 * SyncFolderReply.transition for an update and writes that back into the offer entry, the folder
 * list or the "remoteFolders" catalog. Accepted offers can later be claimed twice over: a notice
 * is claimed by clearing acceptanceNoticePending, and a run by clearing "auto". Every method that
 * writes changes cfg in place.
 */
package app.iso.gk.sync

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object SyncFolderReplyState {
    /**
     * NUL separators keep adjacent fields from running together, so destination "ab" with mode "c"
     * hashes differently from "a" with "bc". The result is lowercase hex SHA-256, stored as
     * acceptanceNoticeVersion and compared through lastAcceptance on later replies.
     */
    fun acceptanceVersion(dest: String, mode: String, options: SyncOptions, revision: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest((dest + '\u0000' + mode + '\u0000' + options.consentKey() + '\u0000' + revision).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns true when cfg was changed. With completeCatalog true, remote is taken as the whole
     * catalog and replaces remoteFolders. With it false, only accepted destinations are added.
     */
    fun apply(
        cfg: JSONObject,
        replies: JSONArray,
        remote: JSONArray,
        now: Long = System.currentTimeMillis(),
        completeCatalog: Boolean = true,
    ): Boolean {
        val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
        val selected = SyncPeers.selected(cfg)
        // Lazy, so the id set is only built if transition asks for it; the LinkedHashSet keeps
        // remote order and drops duplicate ids.
        val remoteIds by lazy { (0 until remote.length()).mapTo(LinkedHashSet()) { remote.getJSONObject(it).optString("id") } }
        var changed = false
        for (i in 0 until replies.length()) {
            val reply = replies.getJSONObject(i)
            // Replies with no matching offer, or whose offer belongs to a pair other than the
            // selected peer, are skipped.
            val entry = offers.optJSONObject(reply.optString("id"))
                ?.takeIf { it.optString("pair") == selected } ?: continue
            // Offers for received folders are ignored here.
            val folder = SyncFolders.list(cfg).firstOrNull {
                it.id == entry.optString("id") && !it.received
            } ?: continue
            // A missing revision stays null in the Offer but is hashed as revision.orEmpty()
            // below.
            val revision = entry.takeIf { it.has("revision") }?.optString("revision")
            // Lazy, so effective options are computed only if transition calls optionsMatch or
            // acceptanceVersion.
            val options by lazy { SyncOptionsJson.effective(cfg, folder) }
            val current = SyncFolderReply.Offer(
                peer = selected,
                revision = revision,
                destination = folder.remoteId,
                mode = folder.mode,
                status = entry.optString("status"),
            )
            // Fields read with takeIf/has become null when absent, which lets transition tell a
            // missing pair or deleteSync apart from a present value.
            val update = SyncFolderReply.transition(
                offer = current,
                reply = SyncFolderReply.Reply(
                    peer = reply.takeIf { it.has("pair") }?.optString("pair"),
                    revision = reply.optString("revision"),
                    status = reply.optString("status"),
                    destination = reply.optString("destination"),
                    mode = reply.optString("mode"),
                    twoWayDeletion = reply.takeIf { it.has("deleteSync") }?.optBoolean("deleteSync"),
                ),
                lastAcceptance = entry.optString("acceptanceNoticeVersion"),
                now = now,
                advertised = { remoteIds },
                optionsMatch = { options == SyncOptionsJson.read(reply.optJSONObject("options")) },
                acceptanceVersion = {
                    acceptanceVersion(reply.optString("destination"), folder.mode, options, revision.orEmpty())
                },
            )
            when (update) {
                SyncFolderReply.Update.Keep -> Unit
                SyncFolderReply.Update.Remove -> {
                    SyncFolderRemoval.remove(cfg, folder.id)
                    changed = true
                }
                is SyncFolderReply.Update.Review -> {
                    // Under review, both the automatic run and the pending acceptance notice are
                    // switched off.
                    if (entry.optBoolean("auto") || entry.optBoolean("acceptanceNoticePending")) {
                        entry.put("auto", false).put("acceptanceNoticePending", false)
                        changed = true
                    }
                    if (entry.optString("status") != update.status) {
                        entry.put("status", update.status)
                        changed = true
                    }
                }
                is SyncFolderReply.Update.Accept -> {
                    // The whole folder list is rewritten with only this folder's remoteId replaced
                    // by the accepted destination.
                    if (folder.remoteId != update.destination) {
                        SyncFolders.write(
                            cfg,
                            SyncFolders.list(cfg).map {
                                if (it.id == folder.id) it.copy(remoteId = update.destination) else it
                            },
                        )
                        changed = true
                    }
                    // Without a full catalog, the accepted destination must still appear in
                    // remoteFolders, because the final replacement step is skipped.
                    if (!completeCatalog) {
                        val targets = cfg.optJSONArray("remoteFolders") ?: JSONArray()
                        val exists = (0 until targets.length()).any { index ->
                            targets.optJSONObject(index)?.optString("id") == update.destination
                        }
                        if (!exists) {
                            // The stored array is copied through its text, and the copy with the
                            // appended target is put back.
                            val copy = JSONArray(targets.toString())
                            val target = (0 until remote.length()).map(remote::getJSONObject)
                                .first { it.optString("id") == update.destination }
                            cfg.put("remoteFolders", copy.put(target))
                            changed = true
                        }
                    }
                    // A new acceptance records its version, arms a notice and arms an automatic
                    // run that may not start before runReadyAt.
                    update.newAcceptance?.let {
                        entry.put("acceptanceNoticeVersion", it.version).put("acceptanceNoticePending", true)
                        entry.put("auto", true).put("autoReadyAt", it.runReadyAt)
                        changed = true
                    }
                    if (entry.optString("status") != "accepted") {
                        entry.put("status", "accepted")
                        changed = true
                    }
                }
            }
        }
        // Catalogs are compared as serialized text, so a different order counts as a change. The
        // also block writes remote before "|| changed" is evaluated, so the catalog is replaced
        // even when changed is already true; with completeCatalog false the result is just
        // changed.
        return (completeCatalog && cfg.optJSONArray("remoteFolders")?.toString() != remote.toString())
            .also { if (it) cfg.put("remoteFolders", remote) } || changed
    }

    fun safeName(value: String, fallback: String) = SyncAcceptedFolderRun.safeName(value, fallback)

    /**
     * Ids with no folder, no offer, an offer for another pair, or no pending run are dropped.
     */
    internal fun acceptedRuns(cfg: JSONObject, eligible: List<String> = SyncRunnableFolders.ids(cfg)): List<SyncAcceptedFolderRun.Pending> {
        if (eligible.isEmpty()) return emptyList()
        val folders = SyncFolders.list(cfg).associateBy { it.id }
        return eligible.mapNotNull { folders[it]?.let { folder -> acceptedRun(cfg, folder) } }
    }

    /**
     * syncEnabled defaults to true. The id must be runnable, have exactly one pending run and pass
     * canClaim; any failure returns false without touching cfg.
     */
    fun claimRun(cfg: JSONObject, id: String, version: String, now: Long, automatic: Boolean): Boolean {
        if (!cfg.optBoolean("syncEnabled", true) || id !in SyncRunnableFolders.ids(cfg, listOf(id))) return false
        val run = acceptedRuns(cfg, listOf(id)).singleOrNull() ?: return false
        if (!run.canClaim(version, now, automatic)) return false
        // Clearing "auto" keeps the same run from being claimed twice.
        consumeRun(cfg, id)
        return true
    }

    /**
     * Does nothing when the offer is missing; status and notice fields are left as they are.
     */
    fun consumeRun(cfg: JSONObject, id: String) {
        cfg.optJSONObject("folderOffers")?.optJSONObject(id)
            ?.also { it.put("auto", false) }
    }

    fun claim(cfg: JSONObject): List<String> = claimNotices(cfg).map { it.message }

    /**
     * Reads only; any() stops at the first pending notice.
     */
    fun hasPendingNotices(cfg: JSONObject): Boolean = pendingNotices(cfg).any()

    /**
     * toList forces the lazy sequence, so every returned notice has its pending flag cleared now
     * and will not be returned again.
     */
    internal fun claimNotices(cfg: JSONObject): List<SyncAcceptedFolderRun.Notice> =
        pendingNotices(cfg).map { (entry, notice) ->
            entry.put("acceptanceNoticePending", false)
            notice
        }.toList()

    /**
     * Keeps entries of the selected pair that have the pending flag set, whose "id" names an
     * existing folder and for which pendingNotice returns a notice. The peer name is empty when
     * absent.
     */
    private fun pendingNotices(cfg: JSONObject): Sequence<Pair<JSONObject, SyncAcceptedFolderRun.Notice>> {
        val selected = SyncPeers.selected(cfg)
        val offers = cfg.optJSONObject("folderOffers") ?: return emptySequence()
        val folders by lazy { SyncFolders.list(cfg).associateBy { it.id } }
        val peer = cfg.optJSONObject("peer")?.optString("name").orEmpty()
        return offers.keys().asSequence().mapNotNull { offerId ->
            val entry = offers.getJSONObject(offerId)
            if (entry.optString("pair") != selected || !entry.optBoolean("acceptanceNoticePending")) return@mapNotNull null
            val folder = folders[entry.optString("id")] ?: return@mapNotNull null
            mapping(folder, entry).pendingNotice(true, peer, folder.name)?.let { entry to it }
        }
    }

    /**
     * The offer is looked up under the folder's own id and must belong to the selected pair.
     */
    private fun acceptedRun(cfg: JSONObject, folder: SyncFolders.Folder): SyncAcceptedFolderRun.Pending? {
        val offers = cfg.optJSONObject("folderOffers") ?: return null
        val entry = offers.optJSONObject(folder.id) ?: return null
        if (entry.optString("pair") != SyncPeers.selected(cfg)) return null
        return mapping(folder, entry).pendingRun(entry.optBoolean("auto"), entry.optLong("autoReadyAt"))
    }

    /**
     * Joins folder data and offer fields into the Mapping that both notices and runs are derived
     * from.
     */
    private fun mapping(folder: SyncFolders.Folder, entry: JSONObject) =
        SyncAcceptedFolderRun.Mapping(
            folderId = folder.id,
            destination = folder.remoteId,
            status = entry.optString("status"),
            version = entry.optString("acceptanceNoticeVersion"),
            received = folder.received,
        )
}
