/*
 * Keeps each profile's lock settings in a `ProfileSecurityStore` backed by the "profile_security"
 * preferences, with one store cached per files directory. It also keeps in-memory grants keyed by
 * files directory and profile id. Calls go through `access`, which revokes the profile's grant and
 * throws `StorageFailure` when the store reports `SaveFailed`. `authorized` combines the stored
 * state with the grants, and setting a lock or code can add a grant.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.SystemClock

/** Per-profile lock preferences plus a process-scoped active-session grant.
 *
 * Normal unlocking is intentionally not persisted: a secured profile must authenticate again
 * after process death. Wrong-code counters live in SharedPreferences, so an app restart cannot reset them.
 */
object ProfileSecurity {
    /**
     * Wraps a store save failure in a message meant for the user.
     */
    class StorageFailure(cause: Exception) : IllegalStateException(
        "Profile security could not be saved. Please try again.", cause)

    /**
     * Pairs of files-directory path and profile id, so grants from one data directory never apply
     * to another.
     */
    private val grants = mutableSetOf<Pair<String, String>>()
    /**
     * Cached per files-directory path, so every Context sharing that directory uses one store
     * instance.
     */
    private val persistence = mutableMapOf<String, ProfileSecurityStore>()
    private fun scope(c: Context) = c.filesDir.absolutePath
    private fun store(c: Context) = synchronized(this) {
        val key = scope(c)
        persistence.getOrPut(key) {
            val prefs = c.getSharedPreferences("profile_security", 0)
            // The reader builds `State` from prefixed keys and leaves `boot` null when its key is
            // absent. The writer applies a batch of changes in one commit.
            ProfileSecurityStore(
                { id -> ProfileSecurityStore.State(
                    prefs.getBoolean("device:$id", false),
                    prefs.getString("code:$id", null),
                    prefs.getInt("fail:$id", 0),
                    prefs.getLong("until:$id", 0L),
                    prefs.takeIf { k -> k.contains("boot:$id") }?.getInt("boot:$id", 0)
                ) },
                { changes -> prefs.edit().apply {
                    // All five keys for an id are removed first, so a null state erases the
                    // profile. The code and boot keys are written only when non-null.
                    changes.forEach { (id, s) ->
                        listOf("device", "code", "fail", "until", "boot").forEach { removeCode -> remove("$removeCode:$id") }
                        s?.let {
                            putBoolean("device:$id", it.device).putInt("fail:$id", it.failures)
                                .putLong("until:$id", it.until).apply {
                                    it.verifier?.let { v -> putString("code:$id", v) }
                                    it.boot?.let { b -> putInt("boot:$id", b) }
                                }
                        }
                    }
                }.commit() }
            )
        }
    }
    /**
     * Reads the system boot counter, with 0 when unavailable.
     */
    private fun bootCount(c: Context) =
        android.provider.Settings.Global.getInt(c.contentResolver, android.provider.Settings.Global.BOOT_COUNT, 0)

    private fun <T> access(c: Context, id: String, action: (ProfileSecurityStore) -> T): T = try {
        action(store(c))
    } catch (e: ProfileSecurityStore.SaveFailed) {
        lock(c, id)
        throw StorageFailure(e)
    }

    fun device(c: Context, id: String) = access(c, id) { it.state(id).device }
    fun hasCode(c: Context, id: String) = access(c, id) { it.state(id).verifier != null }
    /**
     * A storage failure is reported as enabled, so callers treat the profile as locked.
     */
    fun enabled(c: Context, id: String): Boolean = try { access(c, id) { it.enabled(id) } } catch (_: StorageFailure) { true }

    /** Fails closed if save status is uncertain or a secured profile lost this process's grant. */
    @Synchronized fun authorized(c: Context, id: String): Boolean = try {
        // A profile is authorized only when its save state is certain, and either its lock is off
        // or this directory holds a grant for it.
        store(c).let { !it.uncertain(id) && (!it.enabled(id) || (scope(c) to id) in grants) }
    } catch (_: ProfileSecurityStore.SaveFailed) {
        // Drops the grant before returning false.
        grants.remove(scope(c) to id)
        false
    }

    @Synchronized fun grant(c: Context, id: String) { grants += scope(c) to id }
    @Synchronized fun lock(c: Context, id: String) { grants -= scope(c) to id }
    /** Drops every grant held by this process; saved lock settings remain. */
    @Synchronized fun clearSession() { grants.clear() }
    /**
     * Asks whether the current active profile still needs unlocking.
     */
    fun requiresActive(c: Context) = !authorized(c, GalleryProfiles.active(c).id)
    fun activeEnabled(c: Context) = enabled(c, GalleryProfiles.active(c).id)

    fun setDevice(c: Context, id: String, on: Boolean) {
        access(c, id) { it.setDevice(id, on) }
        // Disabling device locking leaves the current grant intact.
        if (on) grant(c, id)
    }
    /**
     * `unlock` defaults to true, so setting a code also grants access unless the caller opts out.
     */
    fun setCodeVerifier(c: Context, id: String, verifier: String, unlock: Boolean = true) {
        access(c, id) { it.setCode(id, verifier) }
        if (unlock) grant(c, id)
    }
    fun confirmDeviceAuthentication(c: Context, id: String) = access(c, id) { it.confirmDeviceAuthentication(id) }
    fun removeCode(c: Context, id: String) { access(c, id) { it.removeCode(id) } }
    fun waitMillis(c: Context, id: String): Long = access(c, id) { it.waitMillis(id, SystemClock.elapsedRealtime(), bootCount(c)) }
    /**
     * The grant is revoked even if forgetting the stored settings fails.
     */
    fun forget(c: Context, id: String) { try { access(c, id) { it.forget(id) } } finally { lock(c, id) } }

    /**
     * The clock is passed as a function, so the store reads the time itself. The code array is
     * zeroed in `finally` whether verification returns or throws.
     */
    fun verify(c: Context, id: String, code: CharArray): Boolean = try {
        access(c, id) { it.verify(id, code, SystemClock::elapsedRealtime, bootCount(c)) }
    } finally {
        code.fill('\u0000')
    }
}
