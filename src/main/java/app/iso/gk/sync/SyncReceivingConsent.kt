package app.iso.gk.sync

/** What the receiving device agreed to for one folder: its destination, sync method and deletions. */
object SyncReceivingConsent {
    class Receipt(val destination: String, val status: String, val mode: String = "", val deleteSync: Boolean = false)

    fun allows(folderId: String, receipt: Receipt?): Boolean =
        receipt != null && receipt.destination == folderId && receipt.status == "accepted"

    /** Mirror methods delete by design; two-way only when deletions were accepted too. */
    fun canRecycle(folderId: String, mode: String, receipt: Receipt?): Boolean =
        allows(folderId, receipt) && receipt!!.mode == mode &&
            (mode.startsWith("MIRROR_") || (mode == "TWO_WAY" && receipt.deleteSync))
}

/** An acceptance counts only for an advertised destination, the offered method and options, and a stated two-way deletion choice. */
fun syncAcceptedDestinationMatches(
    destination: String, advertised: Set<String>, offerMode: String, replyMode: String,
    optionsMatch: Boolean, twoWayDeletion: Boolean?,
): Boolean = destination in advertised && offerMode == replyMode && optionsMatch &&
    (offerMode != "TWO_WAY" || twoWayDeletion != null)
