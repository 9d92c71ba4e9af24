package app.iso.gk.billing

import android.content.Context
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

/**
 * Keeps the last verified grant across restarts, as JSON under key in the preferences file
 * fileName. The elapsed-time deadline is kept while the device has not restarted; after a restart
 * the time left is counted from the later of the device clock and the time it was saved, so setting
 * the clock back does not extend it.
 */
class ProLeaseCache(
    context: Context,
    fileName: String = "pro-lease",
    private val key: String = "obvoto.pro.lease.v1",
) {
    private val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun read(): ProGrant? = runCatching {
        val json = JSONObject(preferences.getString(key, null) ?: return null)
        val grant = ProGrant(
            ProStatus.valueOf(json.getString("status")), json.getLong("expiresAtMs"),
            json.getLong("validUntilElapsed"), json.optInt("seats", 1),
        )
        val elapsed = SystemClock.elapsedRealtime()
        val wall = System.currentTimeMillis()
        val savedWall = json.getLong("savedAtMs")
        // elapsedRealtime restarts at boot: when the device booted after the save, the old
        // deadline means nothing.
        if (wall - elapsed <= savedWall - json.getLong("savedAtElapsed") + 1_000L && elapsed >= json.getLong("savedAtElapsed")) grant
        else verifiedGrant(grant.status, grant.expiresAtMs, maxOf(wall, savedWall), elapsed).copy(seats = grant.seats)
    }.getOrNull()

    /** The record of a grant that is in force, or null when there is nothing worth keeping. */
    fun store(grant: ProGrant): JSONObject? =
        if (!grant.permits(SystemClock.elapsedRealtime())) null
        else JSONObject().put("status", grant.status.name).put("expiresAtMs", grant.expiresAtMs)
            .put("validUntilElapsed", grant.validUntilElapsed).put("seats", grant.seats)
            .put("savedAtMs", System.currentTimeMillis()).put("savedAtElapsed", SystemClock.elapsedRealtime())

    /** Keeps the grant once it has been published. */
    fun adopt(grant: ProGrant) = write(grant)

    fun write(grant: ProGrant) {
        val record = store(grant)
        if (record == null) clear() else preferences.edit().putString(key, record.toString()).apply()
    }

    fun clear() = preferences.edit().remove(key).apply()
}

/** The signed-in Pro account (the sign-in answer) and its last signed lease. */
class ProAccountStore(context: Context) {
    private val preferences = context.getSharedPreferences("pro-account", Context.MODE_PRIVATE)

    fun load(): JSONObject? = preferences.getString("account", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun save(account: JSONObject) = preferences.edit().putString("account", account.toString()).apply()

    fun saveGrant(lease: String, signature: String, keyId: String, grant: JSONObject) {
        val account = load() ?: return
        save(account.put("lease", lease).put("signature", signature).put("keyId", keyId).put("grant", grant))
    }

    fun clear() = preferences.edit().clear().apply()
}

/** Holds the account server's public key for leases, from sign-in until sign-out. */
object NativeLeaseVerifier {
    @Volatile var proAccountPublicKey: String? = null
        private set

    fun installProAccountPublicKey(key: String?) { proAccountPublicKey = key?.takeIf { it.isNotBlank() } }

    fun clearProAccountPublicKey() { proAccountPublicKey = null }
}

/** Logs that the Pro lease could not be refreshed; the last verified grant stays in force until it lapses. */
object ProLeaseUnavailableLog {
    fun signal(tag: String, message: String, error: Throwable) { Log.w(tag, message, error) }
}
