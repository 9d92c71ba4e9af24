/*
 * Shows bottom-sheet dialogs that let the user answer a folder-sync request from another device,
 * given as a JSON object. show routes the request: edits of an existing pair get a change-approval
 * sheet, requests with a non-blank "tool" go to ToolSyncUi.acceptSheet, and the rest get an
 * incoming-folder sheet where the name can be edited before accepting into the default folder,
 * picking a folder, or declining. Each sheet here is built by sheet, which hosts Compose content
 * inside a view-based bottom sheet, expands it and shows it. Actions that call SyncFolderRequests
 * dismiss on success and show the exception message inline on failure.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPlan
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.SyncDeclineFolderRequest
import app.obvoto.shared.screens.SyncFolderChangeActions
import app.obvoto.shared.screens.SyncFolderChangeContent
import app.obvoto.shared.screens.SyncFolderReviewPolicy
import app.obvoto.shared.screens.SyncIncomingFolderActions
import app.obvoto.shared.screens.SyncIncomingFolderContent
import app.obvoto.shared.screens.SyncIncomingFolderForm
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

object SyncFolderRequestDialog {
    /**
     * The edit check runs first, so an edit request that also carries "tool" still gets the change
     * sheet. choose receives the validated folder name only from the pick action, after the dialog
     * is dismissed.
     */
    fun show(
        context: Context,
        device: String,
        request: JSONObject,
        choose: (String) -> Unit,
    ): BottomSheetDialog = when {
        SyncFolderRequests.isEdit(request) -> showEdit(context, device, request)
        request.optString("tool").isNotBlank() -> ToolSyncUi.acceptSheet(context, device, request)
        else -> {
            // These values are read once, outside composition. id and pair use getString, so a
            // request missing either throws JSONException before any sheet is built.
            val initialOptions = SyncOptionsJson.read(request.optJSONObject("options"))
            val id = request.getString("id")
            val pair = request.getString("pair")
            val consent = SyncFolderRequests.consentVersion(request)
            sheet(context, "Incoming folder pair") { dialog ->
                var name by remember { mutableStateOf(request.optString("name", "Folder")) }
                var error by remember { mutableStateOf<String?>(null) }
                // Rebuilt on every recomposition, so draftName always reflects the current edited
                // name.
                val form = SyncIncomingFolderForm(
                    device = device,
                    offeredName = request.optString("name", "a folder"),
                    mode = request.optString("mode"),
                    options = initialOptions,
                    draftName = name,
                    destinationInstructions = "Keep this name or edit it. Default creates this folder in obvoTo/obvoTo Sync. Pick folder lets you select this folder itself or its parent. Selecting a folder with this name uses it directly.",
                    detail = request.optString("detail"),
                )
                Column {
                    // Any edit to the name clears the current error.
                    SyncIncomingFolderContent(form = form, onNameChange = { name = it; error = null }, error = error)
                    SyncIncomingFolderActions(
                        acceptanceEnabled = form.canReview,
                        onLater = dialog::dismiss,
                        onDefault = {
                            val folderName = form.acceptedName(name) ?: run {
                                error = "Enter a valid folder name"
                                return@SyncIncomingFolderActions
                            }
                            runCatching {
                                // Accepts into the default folder's path with the captured id,
                                // pair and consent version. runCatching keeps a thrown failure
                                // inside the sheet as an error instead of letting it propagate.
                                SyncFolderRequests.accept(context, id, SyncFolderRequests.defaultFolder().path, folderName, pair, consent)
                            }.onSuccess { dialog.dismiss() }.onFailure { caught ->
                                error = caught.message ?: "Could not use the default folder"
                            }
                        },
                        onPick = {
                            val folderName = form.acceptedName(name) ?: run {
                                // Same name check as the default action. On success the sheet is
                                // dismissed before choose runs, so the caller's folder picker
                                // opens with the sheet already closed.
                                error = "Enter a valid folder name"
                                return@SyncIncomingFolderActions
                            }
                            dialog.dismiss()
                            choose(folderName)
                        },
                    )
                    // Declines with the same captured id, pair and consent version as the accept
                    // paths.
                    SyncDeclineFolderRequest {
                        runCatching { SyncFolderRequests.decline(context, id, pair, consent) }
                            .onSuccess { dialog.dismiss() }.onFailure { caught -> error = caught.message ?: "Could not decline request" }
                    }
                }
            }
        }
    }

    private fun showEdit(context: Context, device: String, request: JSONObject): BottomSheetDialog {
        // The previous summary exists only when the request has a "previous" object; otherwise
        // only the proposed summary is shown.
        val previousJson = request.optJSONObject("previous")
        val previous = previousJson?.let { summary(it) }
        val incoming = summary(request)
        // The requested destination is shown only when it is non-blank and differs from
        // "destination". For example, "Docs" against "Docs" gives null and nothing is shown.
        val destination = request.optString("requestedDestination")
            .takeIf { it.isNotBlank() && it != request.optString("destination") }
        return sheet(context, "Approve folder changes") { dialog ->
            var error by remember { mutableStateOf<String?>(null) }
            Column {
                SyncFolderChangeContent(
                    device = device,
                    name = request.optString("name", "this folder pair"),
                    previous = previous,
                    proposed = incoming,
                    requestedDestination = destination,
                    error = error,
                )
                // Accept is disabled unless "mode" names a SyncPlan.Mode. Decline reads id and
                // pair inside runCatching, so a missing field is shown as an error instead of
                // thrown.
                SyncFolderChangeActions(
                    acceptanceEnabled = modeOf(request) != null,
                    onLater = dialog::dismiss,
                    onDecline = {
                        runCatching {
                            SyncFolderRequests.decline(context, request.getString("id"), request.getString("pair"), SyncFolderRequests.consentVersion(request))
                        }.onSuccess { dialog.dismiss() }
                            .onFailure { caught -> error = caught.message ?: "Could not respond to this request" }
                    },
                    onAccept = {
                        runCatching { SyncFolderRequests.acceptEdit(context, request) }
                            .onSuccess { dialog.dismiss() }
                            .onFailure { caught -> error = caught.message ?: "Could not respond to this request" }
                    },
                )
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive against the enum names, so a blank, unknown or
     * differently cased mode gives null.
     */
    private fun modeOf(request: JSONObject): SyncPlan.Mode? = SyncPlan.Mode.entries.firstOrNull { it.name == request.optString("mode") }
    /**
     * Reads options from the nested "options" object and builds the review text from them, the
     * mode and "sourcePath"; it is used for both the previous and the proposed side of an edit.
     */
    private fun summary(value: JSONObject): String {
        val options = SyncOptionsJson.read(value.optJSONObject("options"))
        return SyncFolderReviewPolicy(
            mode = value.optString("mode"),
            source = value.optString("sourcePath"),
            excludeHidden = options.excludeHidden,
            excludeSubfolders = options.excludeSubfolders,
            deleteEmpty = options.deleteEmpty,
            instant = options.instant,
            permanent = options.permanent,
            nameFilter = options.nameFilter,
        ).summary()
    }

    private fun sheet(
        context: Context,
        title: String,
        content: @Composable (BottomSheetDialog) -> Unit,
    ): BottomSheetDialog {
        val dialog = BottomSheetDialog(context)
        val ui = GroupedMenuUi(context)
        ui.header(title, dialog::dismiss)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the Compose content fills
        // the column's width.
        ui.column.addView(ComposeView(context).apply {
            setContent {
                SharedAndroidTheme(ui.column) { content(dialog) }
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // ui.scroll is the content view, so tall content scrolls inside the sheet.
        dialog.setContentView(ui.scroll)
        // Forces the sheet fully expanded when shown instead of opening at its collapsed height.
        dialog.setOnShowListener { dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
        // The dialog is shown before it is returned, so callers get a visible dialog they can
        // dismiss.
        dialog.show()
        return dialog
    }
}
