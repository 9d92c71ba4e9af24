package app.iso.gk.sync

object SyncScheduleRules {
    const val HOUR = 3_600_000L
    const val APP_OPEN_OVERRIDE = "syncWhenAppOpensOverride"

    /**
     * Clamps out-of-range values, e.g. 30 becomes 24 and -1 becomes 0.
     */
    fun effectiveHours(overrideHours: Int?, defaultHours: Int): Int =
        (overrideHours ?: defaultHours).coerceIn(0, 24)

    /** Returns the deadline [hours] after [now], or 0 when the interval is off. */
    fun nextAfter(now: Long, hours: Int): Long {
        require(hours in 0..24)
        if (hours == 0) return 0L
        // Long arithmetic, e.g. 24 hours is 86,400,000 ms.
        val interval = hours * HOUR
        // Saturates instead of overflowing. A negative now counts as 0.
        return if (now > Long.MAX_VALUE - interval) Long.MAX_VALUE
        else now.coerceAtLeast(0L) + interval
    }

    fun deadline(hours: Int, savedDeadline: Long, started: Long, now: Long): Long? {
        if (hours == 0) return null
        // A saved deadline wins over one computed from the start time.
        savedDeadline.takeIf { it > 0 }?.let { return it }
        // A start of 0 or less falls back to now.
        return nextAfter(started.takeIf { it > 0L } ?: now, hours)
    }

    fun whenAppOpens(defaultEnabled: Boolean, peerOverride: Boolean?): Boolean =
        peerOverride ?: defaultEnabled

    /** A zero interval in either override forbids syncing when the app opens. */
    fun appOpenAllowed(overrideHours: Int?, cloudOverrideHours: Int? = null): Boolean =
        overrideHours != 0 && cloudOverrideHours != 0

    /** True only when manual-only sync (0 hours, instant) is newly chosen. */
    fun reviewManualInstant(
        previousHours: Int,
        previousInstant: Boolean,
        hours: Int,
        instant: Boolean,
    ): Boolean = hours == 0 && instant && (previousHours != 0 || !previousInstant)
}
