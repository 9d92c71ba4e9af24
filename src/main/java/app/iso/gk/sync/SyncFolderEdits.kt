/*
 * Applies user edits to one saved folder pair, and to the shared sync defaults, inside a config
 * JSON object that is changed in place. save checks the draft against the stored pair, rewrites
 * the folder list, and creates or renews a pending entry under folderOffers when the policy diff
 * between the old and new settings needs review. saveDefaults walks each peer's state and renews
 * offers for folders on defaults whose review outcome changes, then stores the new defaults. Both
 * paths share renewOffer, which stamps a fresh random revision and resets the offer to pending.
 */
package app.iso.gk.sync

import app.iso.gk.sync.SyncFolders.Folder
import org.json.JSONObject
import java.util.UUID

object SyncFolderEdits {
    /**
     * enabledChanged compares the draft's enabled flag with the stored one; needsAcceptance tells
     * whether an offer was created or renewed.
     */
    data class Result(val enabledChanged: Boolean, val needsAcceptance: Boolean)

    fun save(cfg: JSONObject, draft: Folder): Result {
        /**
         * Null means no schedule; a value outside 0..24, such as 25, rejects the save before
         * anything is written.
         */
        require(draft.scheduleHours == null || draft.scheduleHours in 0..24) {
            "Choose 0 to 24 hours"
        }
        require(draft.displayName.trim().isNotBlank()) {
            "Enter a folder pair name"
        }
        val currentFolders = SyncFolders.list(cfg)
        /**
         * The lookup runs against the freshly read list, so a pair deleted since the draft was
         * opened fails here instead of being added back.
         */
        val previous = currentFolders.firstOrNull { it.id == draft.id }
            ?: error("This folder pair was removed")
        /**
         * A pair with a non-blank tool may only be saved as TWO_WAY with an unchanged remoteId and
         * path; its other fields can still change.
         */
        require(
            previous.tool.isBlank() ||
                (draft.mode == "TWO_WAY" &&
                    draft.remoteId == previous.remoteId &&
                    draft.path == previous.path)
        ) { "Tool sync uses two-way records and its accepted profile" }
        SyncFolderEditPolicy.requireSave(
            previous.received,
            SyncFolderCloud.pending(cfg, previous.id),
            settings(previous),
            settings(draft)
        )
        /**
         * When the previous pair is managed by the peer, needsAcceptance stays false whatever the
         * diff says.
         */
        val remoteOwnershipAccepted = SyncFolderEditPolicy.managedByPeer(previous.received)
        if (draft.connection != previous.connection) {
            check(previous.tool.isBlank()) { "This tool manages the folder's connection" }
            require(SyncConnectionChoices.allowsFolderOverride(draft.connection)) {
                "Choose a supported connection"
            }
        }
        /**
         * Starting from previous keeps fields the draft cannot edit here, such as id, path and
         * tool, at their stored values; the name is stored trimmed.
         */
        val current = previous.copy(
            remoteId = draft.remoteId,
            mode = draft.mode,
            connection = draft.connection,
            displayName = draft.displayName.trim(),
            options = draft.options,
            useDefaults = draft.useDefaults,
            scheduleHours = draft.scheduleHours,
            nextScheduledAt =
                if (draft.scheduleHours != previous.scheduleHours) {
                    SyncScheduleRules.nextAfter(
                        System.currentTimeMillis(),
                        SyncSchedule.effective(cfg, draft)
                    )
                } else {
                    previous.nextScheduledAt
                }
        )
        val previousPolicy = SyncFolderOfferReview.Policy(
            previous.mode,
            previous.mode == "TWO_WAY",
            SyncOptionsJson.effective(cfg, previous),
            previous.remoteId,
            null
        )
        val currentPolicy = SyncFolderOfferReview.Policy(
            current.mode,
            current.mode == "TWO_WAY",
            SyncOptionsJson.effective(cfg, current),
            current.remoteId,
            null
        )
        val change = SyncFolderOfferReview.changes(previousPolicy, currentPolicy)
        val destinationChanged = change.destinationChanged
        val needsAcceptance = !remoteOwnershipAccepted && change.requiresReview
        /**
         * A changed destination is stored as an empty remoteId; the requested value is kept only
         * on the offer, and only when acceptance is needed.
         */
        SyncFolders.write(cfg, currentFolders.map {
            if (it.id == draft.id) {
                current.copy(
                    remoteId = if (destinationChanged) "" else current.remoteId
                )
            } else {
                it
            }
        })
        val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
        /**
         * An existing offer is reused; a new one is built only when acceptance is needed, bound to
         * the selected peer and added to offers at once.
         */
        val offer = offers.optJSONObject(draft.id) ?: if (needsAcceptance) {
            JSONObject().put("id", draft.id).put("pair", SyncPeers.selected(cfg))
                .put("default", false).put("auto", false).also { offers.put(draft.id, it) }
        } else null
        if (needsAcceptance && offer != null) {
            renewOffer(offer)
            if (destinationChanged) offer.put("requestedDestination", draft.remoteId)
            // Written back because offers is a new object when cfg had no folderOffers yet.
            cfg.put("folderOffers", offers)
        }
        /**
         * The name is refreshed on any existing offer, even when no review is needed.
         */
        offer?.put("name", current.name)
        return Result(previous.enabled != draft.enabled, needsAcceptance)
    }

    /**
     * Unchanged defaults return early, so saving them again never renews offers.
     */
    fun saveDefaults(cfg: JSONObject, next: SyncOptions) {
        val previous = SyncOptionsJson.read(cfg.optJSONObject("syncDefaults"))
        if (previous == next) return
        // Each peer is handled through SyncPeers.update, and only offers whose pair equals that
        // peer and whose status is not removed are checked; received, tool-managed and non-default
        // folders are skipped.
        SyncPeers.ids(cfg).forEach { pair ->
            SyncPeers.update(cfg, pair) { state ->
                val offers = state.optJSONObject("folderOffers") ?: return@update
                SyncFolders.list(state).forEach { folder ->
                    if (!folder.received && folder.useDefaults &&
                        folder.tool.isBlank()
                    ) {
                        val offer = offers.optJSONObject(folder.id)
                        if (offer != null && offer.optString("pair") == pair &&
                            offer.optString("status") != "removed"
                        ) {
                            // The two policies differ only in their options, so review depends
                            // only on the old and new defaults.
                            val oldPolicy = SyncFolderOfferReview.Policy(
                                folder.mode, folder.mode == "TWO_WAY", previous, folder.remoteId, null
                            )
                            val newPolicy = SyncFolderOfferReview.Policy(
                                folder.mode, folder.mode == "TWO_WAY", next, folder.remoteId, null
                            )
                            if (SyncFolderOfferReview.requiresReview(oldPolicy, newPolicy)) {
                                renewOffer(offer)
                            }
                        }
                    }
                }
            }
        }
        cfg.put("syncDefaults", next.json())
    }

    private fun settings(folder: Folder) = SyncFolderEditPolicy.Settings(
        folder.mode,
        folder.remoteId,
        folder.connection,
        folder.options,
        folder.useDefaults,
        folder.scheduleHours
    )

    /**
     * The offer gets a new random revision and goes back to pending, with auto and the acceptance
     * notice turned off.
     */
    private fun renewOffer(offer: JSONObject) {
        offer.put("revision", UUID.randomUUID().toString())
            .put("status", "pending")
            .put("auto", false)
            .put("acceptanceNoticePending", false)
    }
}
