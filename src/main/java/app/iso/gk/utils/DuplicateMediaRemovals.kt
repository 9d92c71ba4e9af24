package app.iso.gk.utils

/** Media removed anywhere in the app while duplicate scans and deletions run. */
object DuplicateMediaRemovals {
    val ledger = MediaRemovalLedger()
}
