package app.iso.gk.ui.offcanvas

import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.RemoteFolderBrowser
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncDeviceCapacity
import app.iso.gk.sync.SyncDeviceRoles
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncLimits
import app.iso.gk.sync.SyncPairIdentity
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeerControl
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncProfileIdentity
import app.iso.gk.sync.SyncRoleLabels
import app.iso.gk.sync.SyncRunnableFolders
import app.iso.gk.sync.SyncTransport
import app.iso.gk.sync.SyncUnpair
import app.iso.gk.ui.InlineFolderReorder
import app.obvoto.shared.screens.SyncInlinePairActions
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPairCommand
import app.obvoto.shared.screens.SyncPairedDeviceCard
import app.obvoto.shared.screens.syncPairedDeviceSummary
import com.google.android.material.color.MaterialColors
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {
    private val reorderHandles = mutableSetOf<String>()
    private val reorderState = InlineFolderReorder.State()
    private val peerConnectionRows = mutableMapOf<String, DeviceConnectionRow>()
    private var displayedDeviceLimit: Int? = null
    private lateinit var folderReorder: InlineFolderReorder
    private var localConnectionRow: DeviceConnectionRow? = null
    private var page = SyncPage.FOLDERS

    private fun devices(m: GroupedMenuUi, cfg: JSONObject) {
        val devices = SyncPeers.views(cfg)
        val deviceLimit = SyncLimits.currentDeviceLimit().also { displayedDeviceLimit = it }

        m.column.addView(TextView(requireContext()).apply {
            text = "Connections"
            textSize = 14f
            setPadding(0, m.dp(12), 0, m.dp(4))
        })
        m.column.addView(SyncConnectionTabs.create(requireContext(), SyncTransport.mode(requireContext()).name) { id ->
            safely { changeTransport(SyncTransport.Mode.valueOf(id)) }
        })
        val local = DeviceSync.deviceName(requireContext())
        // The local label's role suffix covers every peer's roles with includeLocal set, not just
        // this device's own.
        val localRow = deviceRow(
            m, local + SyncRoleLabels.suffix(devices.flatMap { SyncDeviceRoles.roles(it, includeLocal = true) }) + SyncProfileIdentity.label(false, SyncProfileIdentity.workProfile(requireContext())), "This device", "android", SyncProfileIdentity.secureFolder(), false
        ) { renameDevice(null, local) }
        localConnectionRow = localRow
        m.column.addView(localRow)
        m.column.addView(
            pairControlHost { _, style -> SyncDeviceLimitMessage(devices.size, deviceLimit, style) },
            LinearLayout.LayoutParams(-1, -2)
        )
        // This must exist before the peer loop, because every card is registered with it below. A
        // saved order is persisted and then triggers a full re-render.
        folderReorder = InlineFolderReorder(
            scroll = m.scroll,
            column = m.column,
            persistOrder = { ids ->
                gate {
                    DeviceSync.reorderDevices(requireContext(), ids)
                    render()
                }
            },
            onPositions = { render() },
            dragHandles = reorderHandles,
            state = reorderState,
            title = "Devices"
        )
        devices.forEach { peer ->
            val obj = peer.getJSONObject("peer")
            // getJSONObject and getString throw when "peer" or "id" is absent, which stops
            // building the rest of the list.
            val id = obj.getString("id")
            val blocked = SyncUnpair.blocked(peer, id)
            val roles = SyncDeviceRoles.roles(peer, includeLocal = false)
            val title = obj.optString("name", "Paired device")
            val enabled = SyncPeerControl.enabled(peer)
            // The switch state starts false on every build of the list.
            val switchState = mutableStateOf(false)
            val suffix = SyncRoleLabels.suffix(roles)
            val row = deviceRow(
                m,
                title + suffix + SyncProfileIdentity.label(false, obj.optBoolean("workProfile")),
                syncPairedDeviceSummary(SyncTransport.preferred(requireContext(), obj).label, SyncFolders.list(peer).size, blocked, SyncRoleLabels.managedByPeer(roles), sharesFolders = true),
                obj.optString("platform", "unknown"),
                obj.optBoolean("secureFolder"),
                obj.optBoolean("devApp"),
                { DeviceToggle(title, enabled, switchState, blocked, id) }
            ) { renameDevice(id, title) }
            addDeviceProgress(row, peer)
            // Rows are keyed by peer id, so a repeated id keeps only the last row.
            peerConnectionRows[id] = row
            row.setOnClickListener {
                gate {
                    DeviceSync.selectPeer(requireContext(), id)
                    page = SyncPage.FOLDERS
                    render()
                }
            }
            // Folder items are built only when the card content is first composed
            val folderItems = lazy { SyncPeerFolderItems.from(requireContext(), obj, cfg) }
            val card = pairControlHost { _, style ->
                val primary = Color(MaterialColors.getColor(row, android.R.attr.textColorPrimary))
                SyncPairedDeviceCard(
                    subtleSurface = Color(MaterialColors.getColor(row, android.R.attr.textColorSecondary)).copy(alpha = 0.12f),
                    label = { AndroidView(factory = { row }, modifier = Modifier.fillMaxWidth()) },
                    controls = {
                        SyncInlinePairActions(
                            buildList {
                                // Run sync is enabled only when the peer is enabled, not blocked,
                                // and has at least one runnable folder.
                                add(SyncPairCommand("Run sync", enabled && !blocked && SyncRunnableFolders.ids(peer).isNotEmpty(), onClick = { gate { runDevice(id) } }))
                                add(SyncPairCommand("Browse shared folders", !blocked, onClick = {
                                    val browser = RemoteFolderBrowser(this@DeviceSyncFragment, id)
                                    browser.show()
                                }))
                                // Remove pairing has no enabled condition, so it stays available
                                // for blocked peers too.
                                add(SyncPairCommand("Remove pairing", color = MaterialTheme.colorScheme.error, onClick = {
                                    confirmDeviceRemoval(id, title)
                                }))
                                // The transport mode is read each time the card composes, so the
                                // Bluetooth chooser follows the current mode rather than the mode
                                // at build time.
                                if (!blocked && SyncTransport.mode(requireContext()) == SyncTransport.Mode.BLUETOOTH) {
                                    add(SyncPairCommand("Choose Bluetooth device", onClick = {
                                        safely {
                                            chooseBluetoothPeer("Bluetooth device for $title") { address ->
                                                SyncTransport.bindBluetooth(requireContext(), id, address)
                                                // After a new address is bound, the pairing state is
                                                // refreshed before re-rendering so the card reflects
                                                // that binding.
                                                SyncPairing.refresh(requireContext(), allowHypothesis = true)
                                                render()
                                            }
                                        }
                                    }))
                                }
                            },
                            style,
                        )
                    },
                ) {
                    SyncExpandableFolderList(items = folderItems.value, style = style, accent = primary)
                }
            }
            // The peer id in the tag gives each card a distinct tag.
            card.tag = "sync.devices.card:$id"
            folderReorder.add(card, id, reorderHandle(m), row)
            m.column.addView(card, LinearLayout.LayoutParams(-1, -2))
        }
        // The pairing panel appears only while there is room for another device. With a limit of
        // 3, two paired devices show the panel, and three show the capacity message instead.
        if (devices.size < deviceLimit) {
            // A missing pairInvite or pairPending object counts as false, the same as an explicit
            // false flag.
            val waiting = SyncPairIdentity.waitingForJoin(
                invitationCreated = cfg.optJSONObject("pairInvite")?.optBoolean("copied") == true,
                invitationUsed = cfg.optJSONObject("pairInvite")?.optBoolean("used") == true,
                hasPending = cfg.optJSONObject("pairPending")?.optBoolean("confirmed") == true
            )
            pairingPanel(
                m = m,
                cfg = cfg,
                waitingState = waiting
            )
        } else {
            info(m, SyncDeviceCapacity.fullMessage(deviceLimit))
        }
        // Progress and indicators run last, after every row has been created and registered.
        updateFolderProgress(SyncActivity.current)
        updateIndicators()
    }
}
