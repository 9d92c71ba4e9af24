package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncCategories
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncRunnableFolders
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncContentCategoryStrip
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPeerPreference
import app.obvoto.shared.screens.SyncPeerPreferenceCard
import com.google.android.material.color.MaterialColors

class DeviceSyncFragment : Fragment() {

    companion object

    private var page = SyncPage.FOLDERS

    private val folderRunControls = mutableListOf<FolderRunControl>()

    private fun addPeerCategories(peer: GroupedMenuUi, remote: PeerRemoteState, remoteUnavailable: Boolean) {
        val name = remote.peer.name
        var categories by mutableStateOf(remote.categories)
        var saving by mutableStateOf(false)

        peer.column.addView(
            pairControlHost { style, _ ->
                SyncContentCategoryStrip(
                    categories,
                    saving,
                    style.copy(fontSize = 12.sp),
                    { id, enabled ->
                        if (!saving) {
                            // A second toggle is ignored while an edit is pending. The strip also
                            // receives `saving`, so it can show the pending state.
                            saving = true
                            // Filled inside the store update below and read by the completion
                            // callback. It stays empty if the update block never runs.
                            var nextShared = emptySet<String>()
                            SyncControlEdits.submit(peer.context, { error ->
                                saving = false
                                if (error == null) {
                                    categories = categories + (id to enabled)
                                    // The callback can arrive after the view is destroyed or the
                                    // page has changed. Folder controls are touched only while
                                    // this page is shown.
                                    if (page == SyncPage.FOLDERS && view != null) {
                                        // Re-evaluate which of this peer's folders can still run.
                                        folderRunControls
                                            .filter { it.target.peer == name }
                                            .forEach { control ->
                                                val folder = control.target.folder
                                                // A control tied to one folder can run only if that
                                                // folder is still runnable. A peer-wide control
                                                // (null folder) can run if any folder is.
                                                control.canRun = if (folder != null) {
                                                    nextShared.contains(folder)
                                                } else {
                                                    nextShared.isNotEmpty()
                                                }
                                            }
                                        updateFolderProgress(SyncActivity.current)
                                    }
                                } else if (isAdded) {
                                    // `isAdded` is checked first because requireContext() throws
                                    // once the fragment is detached.
                                    requireContext().showMessage(error)
                                }
                            }, false) {
                                DeviceSync.store.updatePeer(name) { peerEntry ->
                                    SyncCategories.set(peerEntry, id, enabled)
                                    nextShared = SyncRunnableFolders.ids(peerEntry).toSet()
                                }
                                // A scheduling failure does not fail the edit. The category change
                                // is already stored, so the failure is only recorded as a
                                // diagnostic event.
                                runCatching {
                                    SyncSchedule.sync(peer.context)
                                }.onFailure {
                                    SyncDiagnostics.event("control.schedule_deferred", e = it)
                                }
                            }
                        }
                    }
                ) { }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    private fun addPeerPreference(
        menu: GroupedMenuUi,
        preference: SyncPeerPreference,
        peerName: String,
        checked: Boolean,
        save: (Boolean, (String?) -> Unit) -> Unit
    ) {
        // Null means no save is in flight. Otherwise it holds the value being saved, so the card
        // shows it before the save completes.
        var saveEnabledValue by mutableStateOf<Boolean?>(null)
        // Created once, so every recomposition of the AndroidView reuses the same spinner. It is
        // decorative, so accessibility skips it.
        val progressView = ImageView(menu.context).apply {
            setImageResource(android.R.drawable.ic_popup_sync)
            imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(menu.column, android.R.attr.textColorSecondary)
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        menu.column.addView(
            pairControlHost { style, _ ->
                val saveChecked = saveEnabledValue ?: checked
                val idle = saveEnabledValue == null

                SyncPeerPreferenceCard(
                    preference,
                    peerName,
                    saveChecked,
                    style,
                    { newChecked ->
                        if (saveEnabledValue == null && newChecked != checked) {
                            // A tap that matches `checked` is ignored, and only one save runs at a
                            // time.
                            saveEnabledValue = newChecked
                            save(newChecked) { error ->
                                saveEnabledValue = null
                                if (isAdded) {
                                    error?.let { requireContext().showMessage(it) }
                                    // With the pending value cleared, the card would fall back to
                                    // the build-time `checked`. render() runs so the card can be
                                    // rebuilt.
                                    render()
                                }
                            }
                        }
                    },
                    idle
                ) {
                    AndroidView(factory = { progressView }, modifier = Modifier.size(24.dp))
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    private fun pairVisibilityHost(view: View): FrameLayout =
        FrameLayout(requireContext()).apply {
            addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

    @Composable
    private fun PairedFolderView(view: View) {
        AndroidView(factory = { view }, modifier = Modifier.fillMaxWidth())
    }
}
