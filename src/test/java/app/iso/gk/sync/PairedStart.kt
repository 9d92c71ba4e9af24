package app.iso.gk.sync

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.NavigationCustomization
import java.io.File
import org.json.JSONObject

/**
 * Starts the app with the Sync tab in the bottom bar, paired with "Kitchen tablet". Pairing can't
 * complete in this build (the hidden SyncEncryptionFingerprint.uuid pattern refuses every
 * invitation), so the store holds the pairing as a finished one leaves it, with [pairs]; Kitchen tablet
 * listens on [port] of 10.0.2.2. The other copy of a two-copy run ([startBothCopies]) stands on [self]
 * and names its [peer] [name]; each device's id is "dev-" and its address's last number. [seed] puts media in.
 */
internal fun startPaired(vararg pairs: SyncFolders.Folder, port: Int = 47839, self: String = "10.0.2.1", peer: String = "10.0.2.2", name: String = "Kitchen tablet", seed: TestMediaStore.() -> Unit = {}): MainActivity {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    NavigationCustomization.save(app, NavigationCustomization.getDefaultArrangement()
        .copy(shown = setOf(R.id.albumsFragment, R.id.deviceSyncFragment, R.id.bottomSettings)))
    val pair = JSONObject().put("transport", "WIFI").put("id", "pair-1").put("key", SyncStore.encode(ByteArray(32) { 7 })).put("expires", 0)
    DeviceSync.configure(app) { cfg ->
        cfg.put("pushDeviceId", "dev-" + self.substringAfterLast('.'))
        SyncPeers.add(cfg, JSONObject(pair.toString()).put("host", peer).put("port", port).put("name", name).put("deviceId", "dev-" + peer.substringAfterLast('.')),
            JSONObject(pair.toString()).put("host", self).put("deviceId", "dev-" + self.substringAfterLast('.')))
        SyncPeers.update(cfg, "pair-1") { peerCfg ->
            SyncFolders.write(peerCfg, pairs.toList())
            // Kitchen tablet accepted each folder offer.
            peerCfg.put("folderOffers", JSONObject().apply { pairs.forEach { put(it.id, JSONObject().put("pair", "pair-1").put("status", "accepted")) } })
        }
    }
    pairs.forEach { File(it.path).mkdirs() }
    return FromStart.start(seed).also { it.tap("Sync") }
}

/** A folder pair of [name] in shared storage, due for its scheduled run. */
internal fun folderPair(id: String, name: String) = SyncFolders.Folder(id, File(storage, name).path, remoteId = "r-$id", nextScheduledAt = 1L)

internal fun pairs() = SyncFolders.list(DeviceSync.store.readPeer("pair-1"))

/** Waits until a text starting with [prefix] is on screen. */
internal fun Activity.shows(prefix: String): String =
    runCatching { await { onScreen().keys.firstOrNull { it.startsWith(prefix) } } }.getOrElse { error("no \"$prefix\" in ${onScreen().keys}") }
