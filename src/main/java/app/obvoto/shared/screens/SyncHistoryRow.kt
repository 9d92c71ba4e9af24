package app.obvoto.shared.screens

/** One row of the sync history list. */
sealed interface SyncHistoryRow {
    data class Heading(val title: String) : SyncHistoryRow
    /** The receipt at this index, drawn by the host. */
    data class Receipt(val index: Int) : SyncHistoryRow
    data object Older : SyncHistoryRow
    data class Note(val message: String) : SyncHistoryRow
    data class Run(val value: SyncHistoryRun) : SyncHistoryRow
}
