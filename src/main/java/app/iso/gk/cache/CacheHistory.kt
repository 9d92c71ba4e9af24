/*
 * Keeps a lifetime total of bytes freed by cache cleaning, the last run's summary as JSON, and the
 * id of a dismissed summary, all in a private SharedPreferences file. record adds a run's
 * reduction to the lifetime total and stores the summary. latest reads that summary back, and
 * dismiss and dismissed track whether it was hidden. The stored accountedId and accounted amount
 * let the same run be recorded repeatedly without counting its bytes twice.
 */
package app.iso.gk.cache

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class CacheHistory(
    context: Context,
    name: String = "cache_cleanup_totals",
) {
    private val prefs = context.applicationContext
        .getSharedPreferences(name, Context.MODE_PRIVATE)

    fun lifetime(): Long = prefs.getLong("lifetime", 0)

    /**
     * Serialized on a lock shared by every instance, so two concurrent records cannot both read
     * the old lifetime. Example: run A recorded with 100 and then 150 bytes adds 100 and then 50.
     * Recording it again with 120 adds nothing, and accounted stays 150.
     */
    fun record(state: CacheRunState): CacheRunState = synchronized(lifetimeLock) {
        require(state.runId.isNotBlank())
        val measuredTotal = state.reduction.coerceAtLeast(0)
        val accountedRun = if (prefs.getString("accountedId", null) == state.runId) {
            prefs.getLong("accounted", 0)
        } else {
            0L
        }
        val delta = (measuredTotal - accountedRun).coerceAtLeast(0)
        val lifetime = lifetime()
        // Caps the total at Long.MAX_VALUE instead of letting it overflow.
        val newTotal = if (Long.MAX_VALUE - lifetime >= delta) {
            lifetime + delta
        } else {
            Long.MAX_VALUE
        }
        val stored = state.copy(lifetimeReduction = newTotal)
        val json = JSONObject()
            .put("id", state.runId)
            .put("label", state.label)
            .put("running", state.running)
            .put("total", state.total)
            .put("done", state.done)
            .put("cleared", state.cleared)
            .put("skipped", state.skipped)
            .put("bytes", measuredTotal)
            .put("finished", state.finishedAt)
            .put("completed", state.completed)
        // apply writes to disk in the background, while reads from prefs see the new values at
        // once.
        prefs.edit()
            .putLong("lifetime", newTotal)
            .putString("accountedId", state.runId)
            .putLong("accounted", maxOf(accountedRun, measuredTotal))
            .putString("last", json.toString())
            .apply()
        stored
    }

    /**
     * A missing key or bad JSON makes this return null through runCatching.
     */
    fun latest(): CacheRunState? = runCatching {
        val raw = prefs.getString("last", null) ?: return null
        val json = JSONObject(raw)
        // A summary saved with running still true means the run never finished, so its label is
        // replaced. A missing or zero finish time becomes 1.
        CacheRunState(
            label = if (json.optBoolean("running")) {
                "Cleaning interrupted"
            } else {
                json.getString("label")
            },
            total = json.getInt("total"),
            done = json.getInt("done"),
            cleared = json.getInt("cleared"),
            skipped = json.getInt("skipped"),
            reduction = json.getLong("bytes"),
            runId = json.getString("id"),
            finishedAt = json.optLong("finished").coerceAtLeast(1L),
            completed = json.optBoolean("completed"),
            lifetimeReduction = lifetime(),
        )
    }.getOrNull()

    fun dismissed(id: String): Boolean = prefs.getString("dismissed", null) == id

    fun dismiss(id: String) {
        prefs.edit().putString("dismissed", id).apply()
    }

    companion object {
        private val lifetimeLock = Any()
    }
}
