/*
 * Stores the pairing-success State as two JSON arrays inside a config object and rebuilds it from
 * them. record reads the current State, builds an event from the pair's peer view, runs it through
 * SyncPairSuccess.confirmed and writes the result back, so the config holds the updated queue
 * afterwards.
 */
package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * JSON persistence of the pairing success state inside the config object.
 */
internal object SyncPairSuccessCodec {
    fun read(cfg: JSONObject): SyncPairSuccess.State {
        // Missing arrays read as empty; a malformed entry throws JSONException, and an unknown
        // role name throws IllegalArgumentException from valueOf.
        val pending = cfg.optJSONArray("pairSuccessPending") ?: JSONArray()
        val delivered = cfg.optJSONArray("pairSuccessDelivered") ?: JSONArray()
        return SyncPairSuccess.State(
            (0 until pending.length()).map {
                val item = pending.getJSONObject(it)
                SyncPairSuccess.Event(
                    pairId = item.getString("pairId"),
                    deviceId = item.getString("deviceId"),
                    peerName = item.getString("peerName"),
                    role = SyncPairSuccess.Role.valueOf(item.getString("role")),
                )
            },
            (0 until delivered.length()).map { delivered.getString(it) },
        )
    }

    fun write(cfg: JSONObject, state: SyncPairSuccess.State) {
        cfg.put("pairSuccessPending", JSONArray(state.pending.map {
            JSONObject().put("pairId", it.pairId).put("deviceId", it.deviceId).put("peerName", it.peerName).put("role", it.role.name)
        }))
        cfg.put("pairSuccessDelivered", JSONArray(state.delivered))
    }

    @Throws(JSONException::class)
    fun record(cfg: JSONObject, pairId: String) {
        val peer = SyncPeers.view(cfg, pairId).getJSONObject("peer")
        val event = SyncPairSuccess.Event(
            pairId = pairId,
            deviceId = peer.getString("deviceId"),
            peerName = peer.getString("name"),
            role = if (peer.getBoolean("localCloud")) SyncPairSuccess.Role.INVITER else SyncPairSuccess.Role.JOINER,
        )
        write(cfg, SyncPairSuccess.confirmed(read(cfg), event, confirmed = true, durable = true))
    }
}
