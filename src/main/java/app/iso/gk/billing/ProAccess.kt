package app.iso.gk.billing

import android.os.SystemClock
import app.iso.gk.sync.SyncDeviceCapacity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one place that decides Pro. It holds the Google Play grant (published by ProBilling) and the
 * grant of the linked Pro account (published by ProAccounts); Pro is active while either verified
 * grant permits it. Observers run on the publishing thread whenever what they can read changes.
 */
object ProAccess {
    @Volatile private var play = ProGrant()
    @Volatile private var linked = ProGrant()
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    private fun now() = SystemClock.elapsedRealtime()

    val active: Boolean get() = play.permits(now()) || linkedActive

    val linkedActive: Boolean get() = linked.permits(now())

    /** Seats of the widest grant in force; 0 without Pro. */
    val verifiedSeatCount: Int
        get() = listOf(play, linked).filter { it.permits(now()) }.maxOfOrNull { it.seats.coerceAtLeast(1) } ?: 0

    internal fun publish(grant: ProGrant) = changing { play = grant }

    internal fun publishLinked(grant: ProGrant) = changing { linked = grant }

    private fun changing(update: () -> Unit) {
        val before = Triple(active, linkedActive, verifiedSeatCount)
        update()
        if (Triple(active, linkedActive, verifiedSeatCount) != before) observers.forEach { it() }
    }

    /** Closing the returned handle stops the calls. */
    fun observe(listener: () -> Unit): AutoCloseable {
        observers += listener
        return AutoCloseable { observers -= listener }
    }

    fun deviceCapacityMessage(): String {
        val seats = verifiedSeatCount
        val devices = SyncDeviceCapacity.limit(seats)
        return if (seats <= 1) "1 seat covers up to $devices devices" else "$seats seats cover up to $devices devices"
    }
}
