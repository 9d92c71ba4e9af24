package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolderEndpoints
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncProfileIdentity
import app.iso.gk.ui.SyncFileRow
import app.iso.gk.ui.custom.SyncDirectionView
import app.obvoto.shared.screens.SyncFolderDeviceHeader
import app.obvoto.shared.screens.SyncFolderEndpointRow
import app.obvoto.shared.screens.SyncFolderRoleIcon
import app.obvoto.shared.screens.syncFolderEndpointDescription
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {
    /** Direction arrows created for the endpoint rows, one per peer and folder. */
    private val directions = mutableListOf<DirectionView>()

    /** Device header above the folder list: the device icon next to a full-width view,
     *  with the title styled after [nameTitle]. */
    @Composable
    private fun folderHeader(
        configured: Boolean,
        nameTitle: TextView,
        topSeparator: ImageView,
        bottomSeparator: View,
    ) {

        // Only the color and typeface come from nameTitle. The size is always 22 sp.
        SyncFolderDeviceHeader(
            configured = configured,
            topSeparator = {
                AndroidView(
                    factory = { topSeparator },
                    modifier = Modifier.size(40.dp, 44.dp),
                )
            },
            onSeekBar = {
                AndroidView(
                    factory = { bottomSeparator },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            deviceTextStyle = TextStyle(
                color = Color(nameTitle.currentTextColor),
                fontSize = 22.sp,
                fontFamily = FontFamily(nameTitle.typeface),
            )
        )
    }

    /** Builds the compose row for one endpoint of a synced folder: this phone or a paired
     *  device described by [peerInfo]. */
    private fun folderEndpoint(
        peerInfo: JSONObject?,
        folder: SyncFolders.Folder,
        peerPath: String,
        presentation: GroupedMenuUi,
        peer: String,
        hostButton: ImageButton,
        endpoint: SyncFolderEndpoints.Endpoint,
        iconSynced: SyncFileRow,
    ): View {
        // Destructuring is positional, so these four names follow the component order of Endpoint;
        // reordering its fields would silently swap these flags.
        val (isMe, cloud, shared, roleLabel) = endpoint
        // A missing peerInfo gives an empty name, while a peer without a "name" key gets "Paired
        // device".
        val endpointName = if (isMe) DeviceSync.deviceName(requireContext())
        else peerInfo?.optString("name", "Paired device") ?: ""
        // This phone shows the folder's own path; a paired device shows the peer's path.
        val pathText = if (isMe) folder.path else peerPath
        // For a paired device, a missing peerInfo or key counts as false, because optBoolean
        // defaults to false.
        val secure = if (isMe) SyncProfileIdentity.secureFolder()
        else peerInfo != null && peerInfo.optBoolean("secureFolder")
        // Only a paired device can be marked as a dev app; this phone never is.
        val devApp = !isMe && peerInfo != null && peerInfo.optBoolean("devApp")
        val work = if (isMe) SyncProfileIdentity.workProfile(requireContext())
        else peerInfo != null && peerInfo.optBoolean("workProfile")
        // This phone is always "android"; a peer with no info or no "platform" key becomes
        // "unknown".
        val platform = if (isMe) "android" else peerInfo?.optString("platform", "unknown") ?: "unknown"
        val icon = deviceIcon(presentation, platform)
        // textSize set as a float is in sp, so it is read back later in pixels and converted to sp
        // again.
        val nameText = TextView(requireContext()).apply { textSize = 14f }
        val syncedText = TextView(requireContext()).apply { textSize = 12f }
        val badges = deviceBadges(secure, devApp)
        // meta is the same TextView as syncedText, not a copy.
        val meta = syncedText

        val arrow = SyncDirectionView(requireContext()).apply { bind(shared, false) }
        // Every call appends an entry, so the list holds one arrow per built row, keyed by peer,
        // folder id and side.
        directions.add(DirectionView(peer, folder.id, isMe, shared, arrow))

        // Only a cloud endpoint gets the host action.
        val host: (() -> Unit)? = if (cloud) {
            { gate { openCloudSheet(peer, folder) } }
        } else null

        return ComposeView(requireContext()).apply {
            tag = "sync.shared.identity"
            contentDescription = syncFolderEndpointDescription(roleLabel, endpointName, pathText, cloud)
            // The composition is disposed when the view leaves the window or is released from a
            // pooling container, so rebuilt rows do not keep old compositions alive.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                endpointContent(
                    nameText = nameText,
                    endpointName = endpointName,
                    shared = shared,
                    pathText = pathText,
                    badges = badges,
                    hostButton = hostButton,
                    arrow = arrow,
                    iconSynced = iconSynced,
                    icon = icon,
                    presentation = presentation,
                    cloud = cloud,
                    folder = folder,
                    host = host,
                    work = work,
                    meta = meta,
                )
            }
        }
    }

    @Composable
    private fun endpointContent(
        nameText: TextView,
        endpointName: String,
        shared: Boolean,
        pathText: String,
        badges: List<SyncIdentityBadge>,
        hostButton: ImageButton,
        arrow: SyncDirectionView,
        iconSynced: SyncFileRow,
        icon: ImageView,
        presentation: GroupedMenuUi,
        cloud: Boolean,
        folder: SyncFolders.Folder,
        host: (() -> Unit)?,
        work: Boolean,
        meta: TextView,
    ) {
        val density = LocalDensity.current
        // Example: at density 2.0 and font scale 1.0, a 14 sp TextView reports 28 px, and toSp
        // turns that back into 14 sp.
        val deviceTextStyle = endpointTextStyle(density, nameText)
        // Both styles come from nameText, so they carry the same color, size and font.
        val deviceTextStyle1 = endpointTextStyle(density, nameText)
        // The host button is only shown for a shared endpoint.
        val trailing: (@Composable () -> Unit)? = if (shared) {
            {
                // The factory hands back the existing hostButton. An Android View can have only
                // one parent, so that button must not already be attached elsewhere.
                AndroidView(
                    factory = { hostButton },
                    modifier = Modifier.size(40.dp),
                )
            }
        } else null
        SyncFolderEndpointRow(
            endpointName,
            pathText,
            deviceTextStyle,
            deviceTextStyle1,
            { endpointRowContent(arrow, iconSynced, icon, presentation) },
            trailing,
            {
                SyncFolderRoleIcon(
                    painterResource(if (cloud) R.drawable.ic_sync_cloud else R.drawable.ic_sync_node),
                    cloud,
                    endpointName,
                    folder.name,
                    deviceTextStyle,
                    if (cloud) Color(0xFF4285F4) else deviceTextStyle.color,
                    host,
                )
            },
            modifier = Modifier.padding(vertical = 5.dp),
            iconSize = 6.dp,
            badges = badges,
            allowShrinkBadges = true,
            maxLines = 2,
            metadataContent = { endpointDensityContent(work, meta, density) },
        )
    }

    /** Text style matching [view]'s color, typeface and size. */
    private fun endpointTextStyle(density: Density, view: TextView): TextStyle =
        TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface),
        )

    /** Opens the cloud sheet for [folder]; the chosen draft goes on to the cloud editor. */
    private fun openCloudSheet(peer: String, folder: SyncFolders.Folder) {
        SyncFolderCloudSheet.show(requireContext(), peer, folder.id) { draft, toDevice ->
            safely { openCloudEditor(peer, draft, toDevice) }
        }
    }
}
