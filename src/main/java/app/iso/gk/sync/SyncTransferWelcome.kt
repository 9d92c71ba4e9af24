/*
 * Holds what the receiving peer advertised in its welcome reply and turns any missing capability
 * into a SyncTransferCompatibilityException with an update hint. advertised builds the map a
 * receiver sends, and read parses one using the same keys. requireAccepted maps a rejection name
 * produced by rejected back to its message. The require methods gate folder sync and risky
 * content, and chunkLimit settles the chunk size.
 */
package app.iso.gk.sync

import kotlin.math.min

class SyncTransferWelcome private constructor(
    private val folderBatches: Boolean,
    private val fileTrace: Boolean,
    private val destinationRoot: String,
    private val emptyFolderCleanup: Boolean,
    private val riskConsent: Boolean,
    val quickSend: Boolean,
    val directoryCreation: Boolean,
    private val peerChunkLimit: Int
) {
    /**
     * The checks run in order: folder batches, then empty-folder cleanup only when it was
     * requested, then file trace with a non-blank root. The first missing capability decides the
     * message.
     */
    fun requireFolder(deleteEmpty: Boolean): String {
        if (!folderBatches) {
            throw SyncTransferCompatibilityException(
                "Update obvoTo on the receiving device for folder-batch sync"
            )
        }
        if (deleteEmpty && !emptyFolderCleanup) {
            throw SyncTransferCompatibilityException(
                "Update obvoTo on the receiving device to clean up empty subfolders"
            )
        }
        if (!fileTrace || destinationRoot.isBlank()) {
            throw SyncTransferCompatibilityException(
                "Update the receiving app and accept the folder so it can report exact file destinations"
            )
        }
        // The root must also pass SyncFileReceipt.requireRoot before it is returned.
        SyncFileReceipt.requireRoot(destinationRoot)
        return destinationRoot
    }

    fun requireRiskApproval() {
        if (!riskConsent) {
            throw SyncTransferCompatibilityException(
                "Update the paired app to approve incoming scripts and apps"
            )
        }
    }

    fun chunkLimit(localLimit: Int = 524288): Int {
        require(localLimit in 1..524288) { "Invalid local Sync chunk limit" }
        // The smaller side wins; for example, a peer limit of 65536 and the default local limit of
        // 524288 give 65536.
        return min(peerChunkLimit, localLimit)
    }

    enum class Rejection(val message: String) {
        PEER_IDENTITY("The receiving device could not verify this saved pairing."),
        PEER_CONFIGURATION("The receiving device could not load this pairing's settings."),
        DESTINATION("The receiving device could not open the accepted Sync folder."),
        WELCOME("The receiving device could not prepare its Sync connection.")
    }

    companion object {
        fun rejected(reason: Rejection): Map<String, Any> = mapOf(
            "ok" to false,
            "welcomeRejection" to reason.name
        )

        fun requireAccepted(ok: Boolean, rejection: String) {
            if (ok) return
            // An unknown or empty rejection name falls back to the generic authentication message.
            val reason = Rejection.entries.firstOrNull { it.name == rejection }
            throw SyncTransferCompatibilityException(
                reason?.message ?: "Pair authentication failed"
            )
        }

        fun read(
            text: (String) -> String,
            flag: (String) -> Boolean,
            number: (String, Long) -> Long
        ): SyncTransferWelcome = SyncTransferWelcome(
            folderBatches = flag("folderBatches"),
            fileTrace = flag("fileTrace"),
            destinationRoot = text("folderPath"),
            emptyFolderCleanup = number("emptyFolderCleanup", 0) >= 1,
            riskConsent = number("riskConsent", 0) >= 1,
            quickSend = flag("quickSend"),
            directoryCreation = flag("directoryCreation"),
            peerChunkLimit = number("chunkBytes", 65536)
                .coerceIn(1, 524288)
                .toInt()
        )

        fun advertised(destinationRoot: String, chunkLimit: Int): Map<String, Any> {
            require(chunkLimit in 1..524288) { "Invalid local Sync chunk limit" }
            return mapOf(
                "folderBatches" to true,
                "fileTrace" to true,
                "folderPath" to destinationRoot,
                "emptyFolderCleanup" to 1,
                "riskConsent" to 1,
                "quickSend" to true,
                "directoryCreation" to true,
                "chunkBytes" to chunkLimit
            )
        }
    }
}
