/*
 * Pure helpers that turn sync progress state into display strings and layout choices. They build "
 * · "-joined detail lines, file counts and direction arrows, decide thumbnail eligibility and pick
 * sizes from screen width.
 */
package app.obvoto.shared.screens

import app.iso.gk.sync.SyncFolderBatchProgress

internal const val SYNC_CHECKING_FOLDERS = "Checking folders"

internal const val SYNC_REMOVAL_RED = 0xFFE53935L

internal fun syncCheckingDetail(
    batch: SyncFolderBatchProgress?,
    completed: Int,
    total: Int,
    fileName: String?,
): String =
    listOfNotNull(
        batch?.label,
        when {
            // When a batch is present and nothing has been counted yet, the count segment is
            // dropped and only the batch label and file name remain.
            total <= 0 && completed <= 0 && batch != null -> null
            // For example, completed 3 and total 10 give "3/10 files".
            total > 0 -> "$completed/$total files"
            else -> syncFileCount(completed, total)
        },
        fileName?.takeIf { it.isNotBlank() },
    ).joinToString(" · ")

internal fun syncProgressLineOrder(checking: Boolean): List<SyncProgressLine> =
    if (checking) {
        listOf(SyncProgressLine.COUNT, SyncProgressLine.PATH, SyncProgressLine.FILE)
    } else {
        SyncProgressLine.entries
    }

/**
 * Also true when detail starts with "Checking folder", which covers "Checking folders", or when
 * any " · " segment exactly equals a preparing phrase.
 */
internal fun syncIsChecking(
    preparing: Boolean,
    discovering: Boolean,
    detail: String,
): Boolean = preparing ||
        discovering ||
        detail.startsWith("Checking folder", ignoreCase = true) ||
        detail.split(" · ").any { part ->
            part == "Preparing receiver" || part == "Preparing sender"
        }

internal fun syncProgressArrow(incoming: Boolean?): String = when (incoming) {
    true -> "↓"
    false -> "↑"
    null -> "↔"
}

private val syncThumbnailExtensions = setOf(
    "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif",
    "mp4", "mkv", "webm", "mov", "3gp", "avi",
)

/**
 * The extension after the last dot is lowercased, so "a/B.JPG" qualifies. A path with no dot
 * yields "", which gives null.
 */
internal fun syncLocalThumbnailPath(localPath: String?): String? =
    localPath?.takeIf { path -> path.substringAfterLast('.', "").lowercase() in syncThumbnailExtensions }

/**
 * A positive total gives "completed/total". Otherwise the wording depends on completed: 0 gives
 * "Counting files" and 5 gives "5 files so far".
 */
internal fun syncFileCount(completed: Int, total: Int, separator: String = "/"): String =
    when {
        total > 0 -> "$completed$separator$total"
        completed == 0 -> "Counting files"
        completed == 1 -> "1 file so far"
        else -> "$completed files so far"
    }

internal fun syncProgressDetailsLine(
    completed: Int,
    total: Int,
    size: String?,
    dimensions: String?,
): String =
    listOfNotNull(
        size?.takeIf { it.isNotBlank() },
        dimensions?.takeIf { it.isNotBlank() },
        syncFileCount(completed, total),
    ).joinToString(" · ")

/**
 * The folder count shows when the width is at least 600dp or the screen is landscape.
 */
internal fun showSyncFolderCount(widthDp: Float, heightDp: Float): Boolean =
    widthDp >= 600f || widthDp > heightDp

/**
 * The thumbnail is 64 at 520dp and above, 40 from 220dp, and 0 (none) below that.
 */
internal fun syncProgressThumbnailSize(widthDp: Float): Int = when {
    widthDp >= 520f -> 64
    widthDp >= 220f -> 40
    else -> 0
}
