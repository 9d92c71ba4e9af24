/*
 * Tracks which content categories kept files out of a sync run and reports it to the user. One
 * private Exclusions instance holds the local and remote category sets. includes feeds each file
 * check into it, mergePeer folds in the peer's sets from JSON, and json serializes them. Once
 * blocked is true, show logs an event, builds the text and posts an action that opens the sync
 * screen for the peer.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateScanCompletion
import org.json.JSONArray
import org.json.JSONObject

internal class SyncCategoryNotice {
    /**
     * Every method here shares this one accumulator, and local, remote and blocked read from it,
     * so results reflect all includes and mergePeer calls made on this instance.
     */
    private val exclusions = SyncContentCategories.Exclusions()
    private val local get() = exclusions.local
    private val remote get() = exclusions.remote
    val blocked: Boolean get() = exclusions.blocked

    fun includes(
        localFlags: SyncContentCategories.Selection,
        remoteFlags: SyncContentCategories.Selection,
        tool: String,
        path: String,
        sharedFileTypes: Boolean = false,
    ): Boolean = exclusions.includes(
        SyncCategories.fileAccess(localFlags, remoteFlags, tool, path, sharedFileTypes),
    )

    fun json(): JSONObject = JSONObject(
        exclusions.fields().mapValues { (_, values) -> JSONArray(values) },
    )

    fun mergePeer(value: JSONObject?) {
        exclusions.mergePeer(
            listOf("local", "remote").associateWith { key ->
                value?.optJSONArray(key)?.let { array ->
                    (0 until minOf(array.length(), SyncContentCategories.items.size))
                        .map(array::optString)
                }.orEmpty()
            },
        )
    }

    // Titles of the known categories whose keys are in the given set.
    private fun categoryNames(set: Set<String>): String =
        SyncCategories.categories
            .filter { it.key in set }
            .joinToString(", ") { it.title }

    /**
     * The opening line is always present, and a line for each side is added only when that side
     * has blocked keys.
     */
    fun message(folder: String, localName: String, remoteName: String): String = buildList {
        add("Some files in $folder were not synced.")
        if (local.isNotEmpty()) {
            add("Turn on ${categoryNames(local)} on $localName to sync those files.")
        }
        if (remote.isNotEmpty()) {
            add("Turn on ${categoryNames(remote)} on $remoteName to sync those files.")
        }
    }.joinToString("\n")

    fun openIntent(c: Context, peerId: String): Intent =
        Intent(c, MainActivity::class.java)
            .putExtra("showDeviceSync", true)
            .putExtra("sync.page", "Sync")
            .putExtra("sync.peer", peerId)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )

    fun show(
        c: Context,
        peerId: String,
        folder: String,
        localName: String,
        remoteName: String,
        report: SyncPeerRunReport,
    ) {
        // Nothing is logged or shown unless some category blocked a file.
        if (!blocked) return
        SyncDiagnostics.event(
            "run.categories_blocked",
            mapOf(
                "local" to local.joinToString(","),
                "remote" to remote.joinToString(","),
            ),
        )
        // Each part of the report is added only when its condition holds, and with nothing needing
        // attention the text is just the verified message.
        val message = if (report.needsAttention) {
            buildList {
                if (report.categoriesBlocked) {
                    add(this@SyncCategoryNotice.message(folder, localName, remoteName))
                }
                if (report.skippedRisk > 0) {
                    add(report.skippedDetail)
                }
                if (report.deferredDirectories > 0) {
                    add(report.deferredDetail)
                }
            }.joinToString("\n")
        } else {
            "Sync verified"
        }
        DuplicateScanCompletion.successAction(
            message,
            "Sync needs attention",
            "Open sync",
        ) {
            c.startActivity(openIntent(c, peerId))
        }
    }
}
