package app.iso.gk.sync

/**
 * Per-user sync port numbers: four ports per user, starting at 47839.
 */
internal object SyncProfilePorts {
    fun data(user: Int, dev: Boolean): Int {
        // Highest user 4000 gives 47839 + 16000 = 63839, or 63841 with dev, below 65535.
        require(user in 0..4000); return 47839 + user * 4 + if (dev) 2 else 0
    }

    fun remote(value: Int, base: Int = 47839): Int {
        require(value in 1024..65535) { "Invalid sync endpoint" }
        return value
    }
}
