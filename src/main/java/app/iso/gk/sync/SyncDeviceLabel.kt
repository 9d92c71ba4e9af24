/*
 * Holds a device name as a last-writer-wins register keyed by a clock and the writer's identity.
 * next builds a label one clock above everything already seen, and validated rejects malformed
 * values. acknowledge compares a peer's reported label with the stored one and any outstanding
 * rename request to decide what to keep, show and clear.
 */
package app.iso.gk.sync

/**
 * Small conflict-free device record for a name whose network exchange can happen later.
 *
 * Ordinary newer clocks win. Equal clocks are tie-broken by writer, so imports always
 * produce the same answer.
 */
data class SyncDeviceLabel(
    val value: String,
    val clock: Long,
    val writer: String,
) {
    fun validated(): SyncDeviceLabel {
        require(value.isNotBlank() &&
            cleanSyncDeviceName(value) == value &&
            clock in 1..1_000_000_000L &&
            SyncEncryptionFingerprint.validIdentity(writer)
        ) { "Invalid Sync device name" }
        return this
    }

    fun newerThan(other: SyncDeviceLabel?): Boolean =
        other == null || clock > other.clock ||
            (clock == other.clock && writer > other.writer)

    fun fields(): Map<String, Any> = mapOf(
        "value" to value, "clock" to clock, "writer" to writer
    )

    fun acknowledge(
        previous: SyncDeviceLabel?,
        waiting: SyncDeviceLabel?,
    ): Acknowledgement {
        val adopt = newerThan(previous)
        // Example: previous clock 3, this clock 4 and waiting clock 5 give store true, show false
        // and clear false. A waiting request equal to this label is not newer, so it is cleared.
        val pending = waiting?.newerThan(this) ?: false
        return Acknowledgement(
            storeLabel = adopt,
            showLabel = adopt && !pending,
            clearRequest = waiting != null && !pending,
        )
    }

    data class Acknowledgement(
        val storeLabel: Boolean,
        val showLabel: Boolean,
        val clearRequest: Boolean,
    )

    companion object {
        fun next(
            name: String,
            writer: String,
            stored: SyncDeviceLabel?,
            pending: SyncDeviceLabel? = null,
        ): SyncDeviceLabel {
            val value = cleanSyncDeviceName(name)
            require(value.isNotBlank()) { "Enter a device name" }
            // With stored clock 3 and pending clock 5, the new label gets clock 6, so it beats
            // both.
            val highest = maxOf(stored?.clock ?: 0L, pending?.clock ?: 0L)
            return SyncDeviceLabel(value, highest + 1L, writer).validated()
        }
    }
}
