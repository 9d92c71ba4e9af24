/*
 * Keeps device names in the sync config: the local label under its own key, and for each peer a
 * reported deviceLabel, a pending renameRequest and the displayed name inside that peer's object.
 * rename writes a new label or request through the store. outgoing copies the local label and a
 * peer rename request into an outgoing message. receive merges a peer's report and applies a
 * rename aimed at this device.
 */
package app.iso.gk.sync

import android.content.Context
import org.json.JSONObject

/** Independent device-name states for the local label and each paired peer. */
object SyncDeviceNames {
    private const val LOCAL = "syncDeviceLabel"

    fun clean(value: String): String = cleanSyncDeviceName(value)

    /**
     * A missing key gives null; a present but malformed entry throws from getString, getLong or
     * validated.
     */
    private fun label(json: JSONObject, key: String): SyncDeviceLabel? =
        json.optJSONObject(key)?.run {
            SyncDeviceLabel(
                value = getString("value"),
                clock = getLong("clock"),
                writer = getString("writer"),
            ).validated()
        }

    fun name(c: Context): String? =
        DeviceSync.config(c).optJSONObject(LOCAL)?.optString("value")?.takeIf { it.isNotBlank() }

    /** Publish this device's separate rename request, or one for a paired peer view. */
    fun rename(c: Context, peer: String?, value: String, done: (String?) -> Unit) {
        SyncControlEdits.submit(c, done) {
            DeviceSync.init(c)
            val writer = SyncPush.deviceId(c)
            DeviceSync.store.update { cfg ->
                if (peer == null) {
                    val next = SyncDeviceLabel.next(value, writer, label(cfg, LOCAL))
                    cfg.put(LOCAL, JSONObject(next.fields()))
                } else {
                    SyncPeers.update(cfg, peer) { p ->
                        val source = p.getJSONObject("peer")
                        // Basing the clock on both the last reported label and any outstanding
                        // request lets a second rename made before the peer replies still outrank
                        // the first. The name is set at once so the view shows the requested name.
                        val next = SyncDeviceLabel.next(
                            name = value,
                            writer = writer,
                            stored = label(source, "deviceLabel"),
                            pending = label(source, "renameRequest"),
                        )
                        source.put("renameRequest", JSONObject(next.fields()))
                            .put("name", next.value)
                    }
                }
            }
        }
    }

    internal fun outgoing(cfg: JSONObject, message: JSONObject) {
        // Round-tripping through toString puts a separate copy into the message, so later edits to
        // either object do not affect the other.
        cfg.optJSONObject(LOCAL)?.let { message.put("deviceLabel", JSONObject(it.toString())) }
        cfg.optJSONObject("peer")
            ?.optJSONObject("renameRequest")
            ?.let { message.put("renameDevice", JSONObject(it.toString())) }
    }

    /** Applies a received message to cfg and reports whether anything changed. */
    internal fun receive(cfg: JSONObject, peer: String, message: JSONObject): Boolean {
        val peerLabel = label(message, "deviceLabel")
        val rename = label(message, "renameDevice")
        if (peerLabel == null && rename == null) return false
        var changed = false
        SyncPeers.update(cfg, peer) { p ->
            peerLabel?.let { reported ->
                val source = p.getJSONObject("peer")
                val ack = reported.acknowledge(
                    previous = label(source, "deviceLabel"),
                    waiting = label(source, "renameRequest"),
                )
                if (ack.storeLabel) source.put("deviceLabel", JSONObject(reported.fields()))
                // Show the reported name only when no newer rename request is pending.
                if (ack.showLabel) source.put("name", reported.value)
                if (ack.clearRequest) source.remove("renameRequest")
                // showLabel is left out because it is only true when storeLabel is.
                changed = changed || ack.storeLabel || ack.clearRequest
            }
        }
        rename?.let { reported ->
            if (reported.newerThan(label(cfg, LOCAL))) {
                cfg.put(LOCAL, JSONObject(reported.fields()))
                changed = true
            }
        }
        return changed
    }

    internal fun receive(c: Context, peer: String, message: JSONObject) {
        // Messages without either key skip the store update entirely.
        if (!message.has("deviceLabel") && !message.has("renameDevice")) return
        var changed = false
        DeviceSync.store.update { cfg ->
            changed = receive(cfg, peer, message)
        }
        if (changed) SyncPairing.notifyChanged()
    }
}
