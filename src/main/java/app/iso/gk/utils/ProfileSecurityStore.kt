package app.iso.gk.utils

/**
 * Saved lock settings of each profile and its wrong-code back-off. A change counts only once
 * [save] confirms it; an unconfirmed change leaves the profile [uncertain] until a later save works.
 */
class ProfileSecurityStore(
    private val load: (String) -> State,
    private val save: (Map<String, State?>) -> Boolean,
) {
    class SaveFailed : Exception("Profile security settings were not saved")

    /** [until] is an elapsedRealtime deadline, valid only in the boot numbered [boot]. */
    data class State(val device: Boolean, val verifier: String?, val failures: Int, val until: Long, val boot: Int?)

    private val unconfirmed = mutableSetOf<String>()

    @Synchronized fun state(id: String): State = load(id)
    @Synchronized fun uncertain(id: String) = id in unconfirmed
    fun enabled(id: String) = state(id).let { it.device || it.verifier != null }

    fun setDevice(id: String, on: Boolean) = put(id, state(id).copy(device = on))
    fun setCode(id: String, verifier: String) = put(id, state(id).copy(verifier = verifier, failures = 0, until = 0, boot = null))
    fun removeCode(id: String) = put(id, state(id).copy(verifier = null, failures = 0, until = 0, boot = null))
    fun forget(id: String) = put(id, null)

    /** The device credential was confirmed: the wrong-code back-off ends. */
    fun confirmDeviceAuthentication(id: String) = state(id).let { if (it.failures != 0) put(id, it.copy(failures = 0, until = 0, boot = null)) }

    /** Time left before another code may be tried. After a reboot the back-off starts again. */
    @Synchronized fun waitMillis(id: String, now: Long, boot: Int): Long {
        val s = state(id)
        if (s.until == 0L) return 0
        if (s.boot != boot) return penalty(s.failures).also { put(id, s.copy(until = now + it, boot = boot)) }
        return (s.until - now).coerceAtLeast(0)
    }

    /** A wrong code is counted before it is answered; from the fifth one each try waits longer. */
    @Synchronized fun verify(id: String, code: CharArray, clock: () -> Long, boot: Int): Boolean {
        val s = state(id)
        val record = s.verifier
        if (record == null || waitMillis(id, clock(), boot) > 0) { code.fill('\u0000'); return false }
        if (ProfileCodeHash.verify(code, record)) {
            if (s.failures != 0) put(id, s.copy(failures = 0, until = 0, boot = null))
            return true
        }
        val failures = s.failures + 1
        val wait = penalty(failures)
        put(id, s.copy(failures = failures, until = if (wait > 0) clock() + wait else 0, boot = boot.takeIf { wait > 0 }))
        return false
    }

    /** 30 s after the fifth wrong code, doubling up to 32 minutes. */
    private fun penalty(failures: Int): Long = if (failures < 5) 0 else 30_000L shl (failures - 5).coerceAtMost(6)

    @Synchronized private fun put(id: String, s: State?) {
        if (runCatching { save(mapOf(id to s)) }.getOrDefault(false)) unconfirmed -= id
        else { unconfirmed += id; throw SaveFailed() }
    }
}
