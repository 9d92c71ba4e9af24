/*
 * Changes the profile list, the active profile and optional theme settings across two
 * SharedPreferences files, and keeps a journal of the earlier values so an interrupted change can
 * be undone. `write` snapshots the current values into an atomic recovery file and checks it. It
 * then commits the new values and deletes the journal; on any failure it restores the snapshot.
 * While a journal exists, the readers return its pre-change values instead of the live
 * preferences, and `recover` rolls a leftover journal back. `write` and `recover` take the
 * `GalleryProfiles`, `SettingsRestoreGate` and object locks in the same order.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

object ProfilePersistence {
    private val profileKeys = listOf("profiles", "active")
    private val appearanceKeys = listOf("Theme", "ThemeAccentSeed", "ThemeChooserSeen")

    /**
     * `pending` checks this name and its ".bak" sibling, so a journal caught mid-write by
     * `AtomicFile` still counts as present.
     */
    private fun journal(c: Context) = AtomicFile(File(c.filesDir, "profile-switch-recovery.json"))
    fun pending(c: Context) =
        File(c.filesDir, "profile-switch-recovery.json").exists() || File(c.filesDir, "profile-switch-recovery.json.bak").exists()

    /**
     * Returns null without a journal; otherwise it throws when the version is not 1 or either
     * section is missing, so no caller acts on a partial record.
     */
    private fun prior(c: Context): JSONObject? {
        if (!pending(c)) return null
        val j = journal(c).openRead().bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
        if (j.getInt("version") != 1) throw IllegalStateException("Unsupported profile recovery record")
        j.getJSONObject("profiles")
        j.getJSONObject("appearance")
        return j
    }

    /**
     * A key missing from the journal was unset before the change, so `fallback` is returned rather
     * than the live value.
     */
    fun profileString(c: Context, key: String, fallback: String?): String? = synchronized(this) {
        val j = prior(c)?.getJSONObject("profiles")
        if (j != null) { if (j.has(key)) j.getString(key) else fallback }
        else c.getSharedPreferences("gallery_profiles", 0).getString(key, fallback)
    }

    fun theme(c: Context, fallback: Int): Int = synchronized(this) {
        // `optInt` never returns null, so the live preference is read only when no journal exists.
        prior(c)?.getJSONObject("appearance")?.optInt("Theme", fallback)
            ?: c.getSharedPreferences("Settings", 0).getInt("Theme", fallback)
    }

    fun seed(c: Context): Int? = synchronized(this) {
        val j = prior(c)?.getJSONObject("appearance")
        if (j != null) j.takeIf { it.has("ThemeAccentSeed") }?.getInt("ThemeAccentSeed")
        else c.getSharedPreferences("Settings", 0).takeIf { it.contains("ThemeAccentSeed") }?.getInt("ThemeAccentSeed", 0)
    }

    /**
     * Copies only the listed keys that exist now; absent keys stay absent, and `restore` turns
     * that absence into removal.
     */
    private fun snapshot(p: SharedPreferences, keys: List<String>) = org.json.JSONObject().also { j ->
        val values = p.all
        keys.forEach { values[it]?.let { v -> j.put(it, v) } }
    }

    /**
     * Every JSON number is written back with `putInt`, since the numeric keys here are Int; this
     * returns whether the commit succeeded.
     */
    private fun restore(p: SharedPreferences, keys: List<String>, values: JSONObject): Boolean {
        val e = p.edit()
        keys.forEach {
            when {
                !values.has(it) -> e.remove(it)
                else -> when (val v = values.get(it)) {
                    is String -> e.putString(it, v)
                    is Boolean -> e.putBoolean(it, v)
                    is Number -> e.putInt(it, v.toInt())
                    else -> throw java.io.IOException("Invalid profile recovery value")
                }
            }
        }
        return e.commit()
    }

    private fun clear(c: Context) {
        journal(c).delete()
        // AtomicFile.delete removes both recovery files; refuse to continue if that evidence still exists.
        if (pending(c)) throw IllegalStateException("Profile recovery record could not be cleared")
    }

    /**
     * Both files are attempted even if the first fails, and later errors become suppressed on the
     * first. The journal is deleted only when both commits succeed, so a later call can retry.
     */
    private fun rollback(c: Context, old: JSONObject) {
        var failure: Exception? = null
        listOf(
            Triple("gallery_profiles", profileKeys, "profiles"),
            Triple("Settings", appearanceKeys, "appearance")
        ).forEach { (file, keys, part) ->
            try {
                if (!restore(c.getSharedPreferences(file, 0), keys, old.getJSONObject(part)))
                    throw java.io.IOException("Profile rollback commit failed")
            } catch (e: Exception) {
                failure?.addSuppressed(e) ?: run { failure = e }
            }
        }
        failure?.let { throw it }
        clear(c)
    }

    fun recover(c: Context) = synchronized(GalleryProfiles) { synchronized(SettingsRestoreGate) { synchronized(this) {
        prior(c)?.let { BackupReadOnly.requireWritable(); rollback(c, it) }
    } } }

    fun write(c: Context, profiles: String, active: String, appearance: Pair<Int, Int?>?) = synchronized(GalleryProfiles) { synchronized(SettingsRestoreGate) { synchronized(this) {
        BackupReadOnly.requireWritable()
        // A leftover journal is rolled back first, so the new snapshot holds the true prior state
        // rather than half-written values.
        prior(c)?.let { rollback(c, it) }
        val p = c.getSharedPreferences("gallery_profiles", 0)
        val s = c.getSharedPreferences("Settings", 0)
        val old = org.json.JSONObject()
            .put("version", 1)
            .put("profiles", snapshot(p, profileKeys))
            .put("appearance", snapshot(s, appearanceKeys))
        // Syncing the file, then rereading and comparing it, ensures the journal is durable and
        // parseable before any preference changes.
        journal(c).run {
            val out = startWrite()
            try {
                out.write(old.toString().toByteArray(Charsets.UTF_8))
                out.fd.sync()
                finishWrite(out)
                if (prior(c)?.toString() != old.toString())
                    throw IllegalStateException("Profile recovery record verification failed")
            } catch (e: Exception) {
                failWrite(out)
                throw e
            }
        }
        try {
            // `commit` is synchronous and returns false on failure, which is turned into an
            // exception that triggers the rollback below.
            if (!p.edit().putString("profiles", profiles).putString("active", active).commit())
                throw java.io.IOException("Profile commit failed")
            appearance?.let { (theme, seed) ->
                val e = s.edit().putInt("Theme", theme).putBoolean("ThemeChooserSeen", true)
                // A null seed removes the stored seed, so the theme falls back to having no accent
                // seed.
                if (seed != null) e.putInt("ThemeAccentSeed", seed) else e.remove("ThemeAccentSeed")
                if (!e.commit()) throw java.io.IOException("Profile appearance commit failed")
            }
            // The journal is removed only after every requested commit has succeeded.
            clear(c)
        } catch (e: Exception) {
            // Rollback already clears the record on success; failed rollback clears nothing.
            try { rollback(c, old) } catch (r: Exception) { e.addSuppressed(r) }
            throw e
        }
    } } }
}
