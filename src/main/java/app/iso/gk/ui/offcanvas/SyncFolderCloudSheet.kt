/*
 * Builds a bottom sheet that lets the user make this device the Cloud device for one synced folder
 * pair, or answer a peer's pending Cloud handoff for it. show reads the peer's JSON view once and
 * derives the folder, both device names and any incoming request from that single snapshot. It
 * passes these to a shared Compose screen, hosted in a ComposeView inside the grouped menu column.
 * The screen's callbacks do one of three things: send a decision asynchronously, put an error
 * string into Compose state, or close the sheet and hand a draft folder to the caller's onChoose.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.LinearLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolderCloud
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPlan
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.SyncCloudHandoffReview
import app.obvoto.shared.screens.SyncFolderCloudContent
import com.google.android.material.bottomsheet.BottomSheetDialog

object SyncFolderCloudSheet {

    /** Shows the Cloud device sheet for [folderId] on [peer], expanded.
     *
     * Throws when the folder pair no longer exists. A pending incoming
     * Cloud handoff for the folder is reviewed inline. */
    fun show(
        context: Context,
        peer: String,
        folderId: String,
        onChoose: (SyncFolders.Folder, Boolean) -> Unit,
    ): BottomSheetDialog {
        val peerJson = SyncPeers.view(DeviceSync.config(context), peer)

        val folder = SyncFolders.list(peerJson).find { it.id == folderId }
            ?: error("This folder pair was removed")

        val deviceName = DeviceSync.deviceName(context)
        // A missing name falls back to "Paired device", but a missing "peer" object throws.
        val peerName = peerJson.getJSONObject("peer").optString("name", "Paired device")

        // Only the first incoming request whose "folder" equals this folder's id is used; with
        // none, target stays null and no review is shown.
        val incoming = SyncFolderCloud.incoming(peerJson)
            .find { it.optString("folder") == folder.id }
        val target = incoming?.let {
            // getJSONObject, getInt and getString throw on missing keys, and valueOf throws on an
            // unknown mode name, so a malformed request makes show fail before any dialog is
            // created.
            val policy = it.getJSONObject("targetPolicy")
            SyncCloudHandoffReview(
                cloudHere = it.getBoolean("cloudHere"),
                method = SyncPlan.Mode.valueOf(it.getString("targetMode")),
                scheduleHours = policy.getInt("scheduleHours"),
                options = SyncOptionsJson.read(policy.getJSONObject("options")),
            )
        }

        val dialog = BottomSheetDialog(context)
        val ui = GroupedMenuUi(context)
        ui.header("Update Cloud Device") { dialog.dismiss() }
        val column = ui.column
        val view = ComposeView(context)
        // Disposing on detach keeps the composition and its state from outliving the sheet's
        // window.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent {
            SharedAndroidTheme(ui.column) {
                // error and busy live only in this composition and start as no error and idle.
                var error by remember { mutableStateOf<String?>(null) }
                var busy by remember { mutableStateOf(false) }
                SyncFolderCloudContent(
                    folder = folder.name,
                    localDevice = deviceName,
                    remoteDevice = peerName,
                    localCloud = !folder.received,
                    review = target,
                    waiting = SyncFolderCloud.pending(peerJson, folder.id),
                    error = error,
                    responding = busy,
                    onRespond = { agree ->
                        val request = checkNotNull(incoming)
                        if (!busy) {
                            // busy is set before decide is called, so taps while a decision is in
                            // flight are ignored; the checkNotNull above throws if respond fires
                            // without an incoming request.
                            busy = true
                            SyncFolderCloud.decide(context, peer, request.getString("id"), agree) {
                                busy = false
                                // A null result means success and closes the sheet; any other
                                // value is shown as the error, leaving the sheet open for another
                                // try.
                                if (it == null) dialog.dismiss() else error = it
                            }
                        }
                    },
                    onChooseLocal = {
                        error = when {
                            // received being false is the same condition passed as localCloud, so
                            // the local device already holds Cloud.
                            !folder.received ->
                                "This device is already Cloud for this folder pair."
                            DeviceSync.folderRunning(peer, folder.id) ->
                                // A running folder must be stopped before
                                // its Cloud device changes.
                                "Stop this folder's sync before changing Cloud. " +
                                    "Other devices can keep syncing."
                            else -> {
                                // The draft comes from the snapshot read when the sheet opened,
                                // not from a fresh config read.
                                val draft = SyncFolderCloud.draft(peerJson, folder.id)
                                dialog.dismiss()
                                onChoose(draft, true)
                                // Returning null clears any error shown earlier.
                                null
                            }
                        }
                    },
                    onKeep = { dialog.dismiss() },
                    cloudIcon = { },
                    keepIcon = { },
                ) {
                    // Read-only view of the target's options.
                    SyncOptionsUi.Content(ui, it, false) { }
                }
            }
        }
        column.addView(
            view,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // The dialog is already showing when it is returned, so the caller gets a visible sheet it
        // can dismiss.
        ui.showExpanded(dialog)
        return dialog
    }
}
