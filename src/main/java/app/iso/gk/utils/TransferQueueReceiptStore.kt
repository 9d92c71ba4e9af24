/*
 * Stores the queued-action text in shared preferences under "pending". On the first write, the
 * value left from the previous process is moved to "interrupted" and exposed for review. Each
 * commit is synchronous and checked, so a failed save throws and leaves the in-memory state as it
 * was.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences

/** Keeps the queued-action receipt in shared preferences so an interrupted session can be reviewed. */
class TransferQueueReceiptStore(context: Context) {
    private val prefs = context.getSharedPreferences("transfer_queue_receipt", Context.MODE_PRIVATE)
    private var acknowledged: String? = null
    private var initialized = false
    private var startupReceipt = ""
    private var startupCaptured = false
    var interrupted = ""
        private set

    fun writeSnapshot(snapshot: String) {
        if (!startupCaptured) {
            // Capture the previous session's receipt once for review.
            startupReceipt = prefs.getString("pending", "").orEmpty().ifBlank { "" }; startupCaptured = true
        }
        // On success interrupted is set and pending is cleared. acknowledged becomes "" so an
        // immediate empty snapshot writes nothing. If the commit fails, check throws and the next
        // call tries again.
        if (!initialized) check(prefs.edit().putString("interrupted", startupReceipt).putString("pending", "").putString("receipt_generation", java.util.UUID.randomUUID().toString()).commit()) { "Unfinished-action receipt could not be saved; retry pending" }.also { interrupted = startupReceipt; initialized = true; acknowledged = "" }
        // Repeating the last saved snapshot writes nothing.
        if (acknowledged == snapshot) return
        check(prefs.edit().putString("pending", snapshot).putString("receipt_generation", java.util.UUID.randomUUID().toString()).commit()) { "Queued-action receipt could not be saved; retry pending" }
        // Updated only after the commit succeeds, so a failed write is retried even for the same
        // text.
        acknowledged = snapshot
    }
}
