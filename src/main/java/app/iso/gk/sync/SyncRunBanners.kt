/*
 * Shows the banners for a sync run: one when it starts, and one of three outcomes when it
 * finishes. In completed, the order of checks matters: a run needing no attention gets a success
 * banner listing its folders, then blocked categories go to the SyncCategoryNotice, and anything
 * else gets an attention banner that opens sync for the peer.
 */
package app.iso.gk.sync

import android.content.Context
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.TransferLocation
import java.io.File

internal object SyncRunBanners {
    fun started(folder: String, device: String, quick: Boolean = false) {
        DuplicateScanCompletion.success(
            folder,
            if (quick) "Quick Share started" else "Sync started",
            device
        )
    }

    fun completed(
        folder: String,
        device: String,
        report: SyncPeerRunReport,
        notice: SyncCategoryNotice,
        peerId: String,
        localRoot: String,
        file: String = ""
    ) {
        if (!report.needsAttention) {
            // Keeps only folders SyncPlan.validPath accepts, falls back to the folder argument
            // when none remain, then drops repeats, so ["a", "a"] gives ["a"].
            val folders = report.completedFolders
                .filter(SyncPlan::validPath)
                .ifEmpty { listOf(folder) }
                .distinct()
            // With a blank localRoot both the label and onPage are null, so the banner offers no
            // way to open a folder.
            DuplicateScanCompletion.transferComplete(
                title = "Sync complete",
                detail = report.verifiedDetail,
                folders = folders,
                actionLabel = if (localRoot.isBlank()) null else "View",
                deviceName = device,
                onPage = if (localRoot.isBlank()) null else { index: Int ->
                    // A folder named like the local root itself stands for the root
                    val folderPath = folders[index].let { if (it == File(localRoot).name) "" else it }
                    // Opens localRoot joined with the chosen folder, passing the file's last name
                    // part only when its parent is that folder: "docs/a.txt" under "docs" passes
                    // "a.txt", and a file with no slash matches only the root ("").
                    TransferLocation.open(
                        DeviceSync.appContext(),
                        File(localRoot, folderPath).path,
                        if (file.substringBeforeLast('/', "") == folderPath) {
                            file.substringAfterLast('/')
                        } else ""
                    )
                }
            )
            return
        }
        val context: Context = DeviceSync.appContext()
        // Blocked categories go to the notice with both the local and peer device names, and the
        // return skips the attention banner.
        if (report.categoriesBlocked) {
            notice.show(
                context,
                peerId,
                folder,
                DeviceSync.deviceName(context),
                device,
                report
            )
            return
        }
        // Each reason is added only when its count is above zero, one per line; if neither count
        // is, the message is empty.
        val detail = if (report.needsAttention) {
            buildList<String> {
                if (report.categoriesBlocked) add("")
                if (report.skippedRisk > 0L) add(report.skippedDetail)
                if (report.deferredDirectories > 0) add(report.deferredDetail)
            }.joinToString("\n")
        } else {
            report.verifiedDetail
        }
        DuplicateScanCompletion.successAction(
            message = detail,
            title = "Sync needs attention",
            label = "Open sync"
        ) { context.startActivity(notice.openIntent(context, peerId)) }
    }
}
