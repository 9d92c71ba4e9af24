/*
 * Holds at most one armed invitation per process, tagged with its owner id and valid for 60
 * seconds of elapsedRealtime. Every member is synchronized because SyncNfcService reads it while
 * pairing code arms and clears it. bytes() returns a copy only while unexpired and either already
 * selected or confirmed by isCurrent. selected() fires onSelected once per arming.
 */
package app.iso.gk.sync

import android.os.SystemClock

/** Ephemeral, process-local bearer for the currently armed NFC consent window. */
internal object SyncNfcSession {
    private var payload: ByteArray? = null
    private var until = 0L
    private var owner = ""
    private var onRead: (() -> Unit)? = null
    private var valid: (() -> Boolean)? = null
    private var noticed = false

    @Synchronized
    fun arm(id: String, value: String, now: Long = SystemClock.elapsedRealtime(), onSelected: (() -> Unit)? = null, isCurrent: (() -> Boolean)? = null) {
        owner = id
        payload = SyncNfcProtocol.payload(value)
        until = now + 60_000L
        onRead = onSelected
        valid = isCurrent
        noticed = false
    }

    @Synchronized
    fun bytes(now: Long = SystemClock.elapsedRealtime()): ByteArray? =
        payload?.takeIf { now < until && (noticed || valid?.invoke() != false) }?.copyOf()

    @Synchronized
    fun selected() {
        if (!noticed) {
            noticed = true
            onRead?.invoke()
        }
    }

    @Synchronized
    fun clear(id: String) {
        if (owner == id) {
            payload = null
            owner = ""
            until = 0L
            onRead = null
            valid = null
            noticed = false
        }
    }
}
