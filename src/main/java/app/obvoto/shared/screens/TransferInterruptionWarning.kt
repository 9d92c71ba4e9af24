/*
 * Builds the text for a dialog warning that a transfer touches folders a duplicate scan or an
 * active sync is using, with cancel, continue and wait labels. The constructor is private, so the
 * two companion factories are the only way to create one, and each fills all five strings from the
 * operation name and folder list.
 */
package app.obvoto.shared.screens

class TransferInterruptionWarning private constructor(
    val title: String,
    val message: String,
    val cancelLabel: String,
    val continueLabel: String,
    val waitLabel: String,
) {
    companion object {
        fun duplicateScan(
            operation: String,
            folders: List<String>,
        ): TransferInterruptionWarning {
            // Repeated folders are dropped in first-seen order, so ["A","B","A"] is listed as A
            // then B, one per line.
            val distinctFolders = folders.distinct()
            val folderList = distinctFolders.joinToString("\n")
            // The lowercase form is used mid-sentence: "Move" reads "choose move anyway", while
            // the button keeps "Move anyway".
            val lowerOperation = operation.lowercase()
            return TransferInterruptionWarning(
                title = "Duplicate scan is using this folder",
                message = "$operation would affect media in:\n\n$folderList\n\n" +
                    "Wait for these scans to finish, or choose $lowerOperation anyway to continue now. " +
                    "Continuing may affect the scan results. Paused scans must be resumed or canceled if you choose to wait.",
                cancelLabel = "Cancel transfer",
                continueLabel = "$operation anyway",
                waitLabel = "Wait for scan to finish",
            )
        }

        fun activeSync(
            operation: String,
            folders: List<String>,
            locationUnavailableReason: String? = null,
        ): TransferInterruptionWarning {
            // A non-null reason changes both the title and the lead-in. Unlike duplicateScan, this
            // joins the folders without removing duplicates.
            val activityText = if (locationUnavailableReason == null) {
                "$operation affects:"
            } else {
                "$locationUnavailableReason We cannot verify whether it overlaps the active sync.\n\nCurrently syncing:"
            }
            return TransferInterruptionWarning(
                title = if (locationUnavailableReason == null) "Sync is using this folder" else "File location needs confirmation",
                message = "$activityText\n\n${folders.joinToString("\n")}\n\n" +
                    "Wait for this folder's sync to finish, or continue anyway. " +
                    "Changing files during sync may interrupt this run. " +
                    "After a move, Sync checks the affected pair again using its current sync rules.",
                cancelLabel = "Cancel",
                continueLabel = "$operation anyway",
                waitLabel = "Wait",
            )
        }
    }
}
