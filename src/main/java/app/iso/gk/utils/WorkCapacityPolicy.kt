package app.iso.gk.utils

object WorkCapacityPolicy {
    data class Demand(
        val owners: Int = 0,
        val interactive: Boolean = false,
        val cache: Boolean = false,
        val thermal: Int = 0,
        val lowMemory: Boolean = false,
        val heapFraction: Double = 0.0,
        val nativeMb: Long = 0,
        val cores: Int = 2,
        val userInput: Boolean = false,
        val foreground: Boolean = false,
        val prioritizeScan: Boolean = false,
        val balanced: Boolean = false
    )

    fun scanLimit(d: Demand): Int {
        // Absolute suppression
        if (d.owners > 0) return 0 
        
        // User input suppresses scanning unless a scan is prioritized or balanced mode is on
        if (d.userInput && !d.prioritizeScan && !d.balanced) return 0 

        // Dynamic thermal / pressure bounding
        if (d.thermal >= 2 || d.lowMemory || d.heapFraction >= 0.65 || d.nativeMb >= 320) {
            return 1
        }

        // Foreground without priority or balanced mode keeps a single slot
        if (d.foreground && !d.prioritizeScan && !d.balanced) return 1

        // User string input priority
        if (d.userInput) return 1 

        if (d.foreground && d.balanced) return 2

        // Background scanning when the UI is neither interactive nor serving the cache
        if (!d.interactive && !d.cache) {
            // Four slots need thermal other than 1, heap below half, native under 220 and six or
            // more cores.
            if (d.thermal != 1 && !(d.heapFraction >= 0.5) && d.nativeMb < 220 && d.cores >= 6) return 4 // Full scan
            return 2
        }

        if (d.prioritizeScan) return 2

        return 1
    }

    fun decoderLimit(d: Demand, players: Int): Int {
        // Owners are cleared so the owner check cannot return 0; every other input still bounds
        // the decoders.
        val scan = scanLimit(d.copy(owners = 0))
        val max = 4
        val playerLimit = (max - players).coerceAtLeast(1)
        // Never below 1. E.g. one player allows 3, four or more allow 1, and a scan limit of 0
        // from user input becomes 1.
        return minOf(scan, playerLimit).coerceAtLeast(1)
    }
}
