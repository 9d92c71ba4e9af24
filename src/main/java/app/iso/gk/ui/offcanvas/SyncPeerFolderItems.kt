package app.iso.gk.ui.offcanvas

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPeers
import org.json.JSONObject

/** One folder pair of a paired device, as the device's card lists it. */
internal data class SyncPeerFolderItem(val name: String, val path: String, val enabled: Boolean)

internal object SyncPeerFolderItems {
    /** The folder pairs stored for the paired device [peer] in the sync configuration [cfg]. */
    fun from(context: Context, peer: JSONObject, cfg: JSONObject): List<SyncPeerFolderItem> =
        SyncFolders.list(SyncPeers.view(cfg, peer.getString("id"))).map { SyncPeerFolderItem(it.name, it.path, it.enabled) }
}

/** The folder pairs on a device card: a count that expands to one line a folder. */
@Composable
internal fun SyncExpandableFolderList(items: List<SyncPeerFolderItem>, style: TextStyle, accent: Color) {
    if (items.isEmpty()) return
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        BasicText(
            (if (expanded) "▾ " else "▸ ") + items.size + if (items.size == 1) " folder pair" else " folder pairs",
            Modifier.clickable { expanded = !expanded }.padding(vertical = 4.dp),
            style = style.copy(color = accent),
        )
        if (expanded) items.forEach {
            BasicText("${it.name}\n${it.path}", Modifier.padding(vertical = 4.dp), style = if (it.enabled) style else style.copy(color = style.color.copy(alpha = 0.5f)))
        }
    }
}

/** How many devices are paired out of how many this edition allows. */
@Composable
internal fun SyncDeviceLimitMessage(count: Int, limit: Int, style: TextStyle) =
    BasicText("$count of $limit paired " + if (limit == 1) "device" else "devices", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = style)
