package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences

// Remembers a conflict action per file name.
object TransferConflictPreferences {
    private const val PREFIX = "conflict-name:"

    private val choices = setOf(
        TransferConflicts.Action.OVERWRITE,
        TransferConflicts.Action.NEWER,
        TransferConflicts.Action.RENAME,
        TransferConflicts.Action.SKIP,
    )

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("transfer-dialogs", Context.MODE_PRIVATE)

    // Missing, unknown or unsupported stored values, and any failure while
    // reading, give no decision.
    fun read(c: Context, name: String): TransferConflicts.Decision? = try {
        prefs(c).getString(PREFIX + name, null)?.let {
            // valueOf throws on an unrecognized name, and the catch turns that into null.
            TransferConflicts.Action.valueOf(it).takeIf { action -> action in choices }
        }?.let { TransferConflicts.Decision(it) }
    } catch (_: Throwable) {
        null
    }

    // Fails when the write could not be committed.
    fun remember(c: Context, name: String, action: TransferConflicts.Action) {
        require(name.isNotEmpty() && action in choices)
        // commit writes synchronously and returns false on failure, so check turns a lost write
        // into an exception.
        check(prefs(c).edit().putString(PREFIX + name, action.name).commit())
    }

    // Number of remembered names.
    fun count(c: Context): Int = prefs(c).all.keys.count { it.startsWith(PREFIX) }

    // Removes every remembered name.
    fun clear(c: Context) {
        val p = prefs(c)
        check(p.edit().apply {
            // Only prefixed keys are removed, in one commit, so other entries in this file
            // survive.
            for (k in p.all.keys.filter { it.startsWith(PREFIX) }) remove(k)
        }.commit())
    }
}
