/*
 * Classifies a failure message as retryable by case-insensitive substring matching against two
 * marker lists.
 */
@file:JvmName("SyncRequestLeaseKt")

package app.iso.gk.sync

/** Whether a failure message describes a transient connection problem that may be retried. */
internal fun syncConnectionRetryable(message: String): Boolean {
    val text = message.lowercase()
    val permanentMarkers = listOf(
        "verification", "authentication", "cancel", "stopped", "consent",
        "destination changed", "source changed",
    )
    // Permanent markers take priority: "Authentication timed out" returns false even though it
    // contains "timed out".
    if (permanentMarkers.any { it in text }) return false
    val transportMarkers = listOf(
        "peer connection", "peer channel", "peer response", "waiting for the paired device",
        "waiting for paired device", "timed out", "unavailable", "unreachable", "offline",
        "connection interrupted", "android background", "already running", "device is busy",
        "open obvoto on the other device",
    )
    // Text that matches neither list counts as not retryable.
    return transportMarkers.any { it in text }
}
