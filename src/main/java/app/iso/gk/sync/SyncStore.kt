package app.iso.gk.sync

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.Base64
import org.json.JSONObject

/**
 * The sync config document: one JSON root holding the selected peer's keys at the top level and
 * the other peers under "peers". Kept in memory and written through an atomic file on each change.
 */
class SyncStore(c: Context) {
    companion object {
        fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun decode(text: String): ByteArray = Base64.getDecoder().decode(text.trim())
    }

    private val file = AtomicFile(File(c.applicationContext.noBackupFilesDir, "device_sync.json"))
    private var root: JSONObject? = null
    private var revision = 0L

    @Synchronized
    private fun loaded(): JSONObject = root ?: runCatching {
        JSONObject(String(file.readFully(), Charsets.UTF_8))
    }.getOrElse { JSONObject() }.also { root = it }

    private fun copy(value: JSONObject) = JSONObject(value.toString())

    @Synchronized
    private fun save(next: JSONObject, metadata: Boolean) {
        val stream = file.startWrite()
        try {
            stream.write(next.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (e: Throwable) {
            file.failWrite(stream)
            throw e
        }
        root = next
        // Metadata (learned endpoints, roles, invitation leases) is saved without a new revision,
        // so readers that cache the config by revision keep their copy.
        if (!metadata) revision++
    }

    /** Applies [change] to a copy of the root and saves it; a throwing change saves nothing. */
    @Synchronized
    fun update(change: (JSONObject) -> Any?) {
        val next = copy(loaded())
        change(next)
        save(next, false)
    }

    @Synchronized
    fun updateIfMetadata(test: (JSONObject) -> Boolean, change: (JSONObject) -> Any?): Boolean {
        val next = copy(loaded())
        if (!test(next)) return false
        change(next)
        save(next, true)
        return true
    }

    @Synchronized
    fun updatePeer(id: String, change: (JSONObject) -> Any?) = update { SyncPeers.update(it, id) { peer -> change(peer) } }

    /** Changes the pairing record ("peer") of one device without a new revision. */
    @Synchronized
    fun updatePeerMetadata(id: String, change: (JSONObject) -> Any?) {
        updateIfMetadata({ id in SyncPeers.ids(it) }) { cfg ->
            SyncPeers.update(cfg, id) { view -> change(view.getJSONObject("peer")) }
        } || throw IllegalStateException("Device is no longer paired")
    }

    @Synchronized
    fun read(): JSONObject = copy(loaded())

    fun readUi(): JSONObject = read()

    fun readPeer(id: String): JSONObject = SyncPeers.view(read(), id)

    fun readPeerUi(id: String): JSONObject = readPeer(id)

    fun connection(id: String): JSONObject = readPeer(id)

    fun hasPeers(): Boolean = SyncPeers.ids(read()).isNotEmpty()

    /** One pairing record per device, in the saved device order, marked while an unpair is pending. */
    fun pairedDevices(): List<JSONObject> = read().let { cfg ->
        SyncPeers.views(cfg).mapNotNull { view ->
            val peer = view.optJSONObject("peer") ?: return@mapNotNull null
            peer.put("unpairPending", SyncUnpair.blocked(view, peer.getString("id")))
        }
    }

    @Synchronized
    fun revision(): Long = revision

    private var scheduled = -1L

    /** The automatic-run plan for the current revision. */
    @Synchronized
    internal fun schedule(): AutoSchedule = AutoSchedule.from(read()).also { scheduled = revision }

    @Synchronized
    internal fun currentSchedule(schedule: AutoSchedule): Boolean =
        scheduled == revision && System.currentTimeMillis() < schedule.validUntil

    /** The invitation code still open for scanning, if any. */
    fun invitation(now: Long): String? = read().optJSONObject("pairInvite")
        ?.takeIf { it.optLong("expires") > now }
        ?.let { "JGS2:" + encode(it.toString().toByteArray(Charsets.UTF_8)) }
}
