/*
 * Stores auto-organize rules, per-rule status text, a global on/off flag and a set of moved-item
 * keys in one private SharedPreferences file. Rules are kept as one JSON array string: rules()
 * parses it, write() serializes it, and save and remove rewrite the whole array. After rule list
 * or flag changes, AutoOrganizeSchedule.sync runs. Flag and status changes post a nanoTime token
 * to AutoOrganizeActivity.changes. Pairing limits from ReleaseCapabilities apply to source and
 * destination pairs with trailing slashes trimmed.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.iso.gk.release.QuotaPolicy
import app.iso.gk.release.ReleaseCapabilities
import org.json.JSONArray
import org.json.JSONObject

object AutoOrganizeStore {
    private const val PrefsName = "auto_organize"
    private const val RulesKey = "rules"
    private const val EnabledKey = "enabled"
    private const val MovedKey = "moved"

    private fun prefs(c: Context) = c.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
    fun enabled(c: Context): Boolean = prefs(c).getBoolean(EnabledKey, true)

    fun setEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean(EnabledKey, value).apply()
        AutoOrganizeSchedule.sync(c)
        AutoOrganizeActivity.changes.postValue(System.nanoTime())
    }

    /**
     * Synchronized on the object, so this read and the read-modify-write methods below do not
     * interleave within the process.
     */
    @Synchronized
    fun rules(c: Context): List<AutoOrganizeRule> {
        // Any parse failure, such as one item missing a required field, discards the whole result.
        // Save and remove then rebuild from that empty list, so the next write stores only what
        // they add.
        return runCatching {
            val array = JSONArray(prefs(c).getString(RulesKey, "[]"))
            (0 until array.length()).mapNotNull {
                val item = array.getJSONObject(it)
                // Items that LegacyOrganizerRulePolicy.isBasic rejects are skipped here. They are
                // therefore also missing from any array that write() later stores.
                if (LegacyOrganizerRulePolicy.isBasic(item.optInt("autoMatchLength"), item.optString("autoMatchProfile"))) {
                    AutoOrganizeRule(
                        item.getString(""),
                        item.getString("source"),
                        item.getString("keyword"),
                        item.getString("destination"),
                        item.optBoolean("enabled", true),
                        item.getLong("created"),
                        item.optBoolean("runExisting"),
                        item.optBoolean("includeSubfolders"),
                        item.optBoolean("allFiles", false),
                        item.optJSONArray("excludedFolders")?.let { excluded ->
                            List(excluded.length()) { index -> excluded.getString(index) }
                        }.orEmpty()
                    )
                } else {
                    null
                }
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun save(c: Context, rule: AutoOrganizeRule): Boolean {
        val values = rules(c).toMutableList()
        val index = values.indexOfFirst { it.id == rule.id }
        // A matching id replaces the rule in place; a new id is appended.
        if (index >= 0) values[index] = rule else values += rule
        val caps = ReleaseCapabilities
        // Take a stored pairing (A,B) and a new rule (C,D) under a limit that does not permit 2
        // pairings. Next is {(A,B),(C,D)}, which is not contained in existing, so save returns
        // false without writing. Editing the keyword of the (A,B) rule keeps next inside existing,
        // so that edit passes.
        val existing = rules(c).map { it.source.trimEnd('/') to it.destination.trimEnd('/') }.toSet()
        val next = values.map { it.source.trimEnd('/') to it.destination.trimEnd('/') }.toSet()
        // Reject only when the pairing limit is exceeded by a pairing that did not exist before
        if (!caps.LIMITS_PREVIEW_ONLY && !caps.limits.permitsPairings(next.size) && !existing.containsAll(next)) return false
        write(c, values)
        return true
    }

    fun runnableRules(c: Context): List<AutoOrganizeRule> {
        if (!enabled(c)) return emptyList()
        val enabled = rules(c).filter { it.enabled }
        val caps = ReleaseCapabilities
        val runnable = QuotaPolicy.runnablePairings(
            caps.LIMITS_PREVIEW_ONLY,
            caps.limits,
            enabled
        ) { it.source.trimEnd('/') to it.destination.trimEnd('/') }
        // Enabled rules that runnablePairings leaves out are not returned. Each of them gets a
        // status message instead.
        enabled.filterNot { it in runnable }.forEach {
            status(c, it.id, "Free allows one folder pairing. Disable the other pairing or use Pro to run this rule.")
        }
        return runnable
    }

    @Synchronized
    fun remove(c: Context, id: String) {
        AutoOrganizeActivity.forget(id)
        write(c, rules(c).filterNot { it.id == id })
    }

    private fun write(c: Context, rules: List<AutoOrganizeRule>) {
        val array = JSONArray()
        rules.forEach { array.put(JSONObject()
            .put("", it.id)
            .put("source", it.source)
            .put("keyword", it.keyword)
            .put("destination", it.destination)
            .put("enabled", it.enabled)
            .put("created", it.createdSeconds)
            .put("runExisting", it.runExisting)
            .put("includeSubfolders", it.includeSubfolders)
            .put("allFiles", it.allFiles)
            .put("excludedFolders", JSONArray(it.excludedFolders))) }
        // apply() commits asynchronously. The schedule is resynced after every rule list change.
        prefs(c).edit().putString(RulesKey, array.toString()).apply()
        AutoOrganizeSchedule.sync(c)
    }

    /**
     * Ids with no stored status get this default text.
     */
    fun status(c: Context, id: String): String = prefs(c).getString("status_$id", "Waiting for new matching media")!!

    fun status(c: Context, id: String, text: String) {
        prefs(c).edit().putString("status_$id", text).apply()
        AutoOrganizeActivity.changes.postValue(System.nanoTime())
    }

    /**
     * Returns a copy, so callers cannot change the stored set through it.
     */
    fun movedKeys(c: Context): Set<String> = prefs(c).getStringSet(MovedKey, emptySet())!!.toSet()
    fun wasMoved(c: Context, key: String): Boolean = prefs(c).getStringSet(MovedKey, emptySet())!!.contains(key)

    fun recordMoved(c: Context, key: String) = recordMoved(c, listOf(key))

    @Synchronized
    fun recordMoved(c: Context, keys: Collection<String>) {
        if (keys.isEmpty()) return
        // Copied into a new mutable set before adding, so the set returned by getStringSet is not
        // changed in place. Duplicate keys collapse.
        val moved = prefs(c).getStringSet(MovedKey, emptySet())!!.toMutableSet()
        moved += keys
        prefs(c).edit().putStringSet(MovedKey, moved).apply()
    }
}
