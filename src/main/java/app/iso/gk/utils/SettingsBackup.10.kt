package app.iso.gk.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.iso.gk.model.MediaItemObj
import java.io.File
import org.json.JSONObject

class SettingsBackup(val app: Context) {
    fun resolveUnlessReplace(replace: Boolean, resolver: Resolver, item: MediaItemObj) = if (replace) item else resolver.resolve(item)

    // Restores saved scans, duplicate history and duplicate preferences from a staged backup.
    private fun restoreDuplicates(staged: Staged, resolver: Resolver, replace: Boolean, rollback: Boolean) {
        val store = DuplicateScanHistory.backupDatabase(app)
        val scanIds = hashMapOf<Long, Long>()
        val created = hashSetOf<Long>()
        store.beginTransaction()
        try {
            if (replace) {
                store.delete("scans", null, null)
                store.delete("dismissed", null, null)
            }
            // The highest stored scan id, or 0 on an empty table; new scans take the ids after it,
            // so they cannot collide with stored rows.
            var next = store.rawQuery("SELECT COALESCE(MAX(id),0) FROM scans", null).use {
                it.moveToFirst()
                it.getLong(0)
            }
            // A backed-up scan with the same diagnostic as a stored one reuses its id; the others get new ids.
            val scanRecords = trackedRecords(File(staged.directory, "scans.jsonl"), "Preparing saved scans")
            scanRecords.forEach { record ->
                if (record.getString("table") != "scans") return@forEach
                val values = record.getJSONObject("values")
                val old = values.getLong("id")
                val existing = store.rawQuery("SELECT id FROM scans WHERE diagnostic=?", arrayOf(values.getString("diagnostic")))
                    .use { cursor -> cursor.takeIf { c -> c.moveToFirst() }?.getLong(0) }
                val value = existing ?: ++next
                scanIds[old] = value
                if (existing == null) created += old
            }
            trackedRecords(File(staged.directory, "scans.jsonl"), "Restoring saved scan records").forEach { record ->
                val table = record.getString("table")
                val values = record.getJSONObject("values")
                when (table) {
                    "scans" -> {
                        val old = values.getLong("id")
                        if (old in created) {
                            values.put("id", scanIds.getValue(old))
                            // A parent that was not backed up becomes NULL. A parent that matched
                            // a stored scan takes that stored scan's id.
                            values.put("parent_id", values.takeUnless {
                                it.isNull("parent_id")
                            }?.let { scanIds[it.getLong("parent_id")] } ?: JSONObject.NULL)
                            store.insertOrThrow(table, null, restoreDuplicatesValues(values))
                        }
                    }
                    "files" -> {
                        val old = values.getLong("scan_id")
                        // Files of a reused scan are skipped, so the stored scan keeps its own
                        // rows.
                        if (old !in created) return@forEach
                        val item = decode(JSONObject(values.getString("media")))
                        // When rollback is true the item is kept as it is. Otherwise a file whose
                        // media resolves to null is dropped.
                        val selected = resolveUnlessReplace(rollback, resolver, item) ?: return@forEach
                        values.put("scan_id", scanIds.getValue(old))
                        values.put("media_id", selected.id)
                        values.put("media", media(selected).toString())
                        // The uri column holds the fingerprint cache key of the resolved uri, not
                        // the raw uri.
                        values.put("uri", DuplicateFingerprintCache.get(app).key(selected.uri))
                        if (!values.isNull("print")) {
                            values.put("print", JSONObject(values.getString("print")).apply {
                                put("key", selected.uri.toString())
                            }.toString())
                        }
                        store.insertOrThrow(table, null, restoreDuplicatesValues(values))
                    }
                    "dismissed" -> store.insertWithOnConflict(table, null, restoreDuplicatesValues(values), SQLiteDatabase.CONFLICT_IGNORE)
                    else -> error("Unknown scan table")
                }
            }
            report("Updating restored scan results", 0L, created.size.toLong())
            val affectedScanIds = created.map { scanIds.getValue(it) }
            affectedScanIds.forEachIndexed { index, scanId ->
                report("Updating restored scan results", index + 1L, created.size.toLong())
                // Dropped files can leave a group with one member. Such groups are dissolved
                // first, so the next statement only marks keepers in real groups.
                store.execSQL("UPDATE files SET group_id=NULL,group_pos=NULL,print=NULL,keep=0 WHERE scan_id=? AND group_id IN (SELECT group_id FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING COUNT(*)<2)", arrayOf(scanId, scanId))
                // Each remaining group with no kept file keeps its lowest n.
                store.execSQL("UPDATE files SET keep=1 WHERE scan_id=? AND n IN (SELECT MIN(n) FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING MAX(keep)=0)", arrayOf(scanId, scanId))
                // DISTINCT ignores NULL, so ungrouped files are not counted as a group.
                val matches = store.rawQuery("SELECT COUNT(DISTINCT group_id) FROM files WHERE scan_id=?", arrayOf(scanId.toString())).use {
                    it.moveToFirst()
                    it.getInt(0)
                }
                store.rawQuery("SELECT state FROM scans WHERE id=?", arrayOf(scanId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        store.execSQL("UPDATE scans SET state=? WHERE id=?",
                            arrayOf(JSONObject(cursor.getString(0)).put("matches", matches).put("message", "Saved scan restored · $matches likely-match groups").toString(), scanId))
                    }
                }
            }
            store.setTransactionSuccessful()
        } finally {
            store.endTransaction()
        }
        // Preferences are written only after the scan transaction has committed, and they are not
        // rolled back with it.
        val preferences = JSONObject(File(staged.directory, "preferences.json").readText())
        listOf("duplicate_done", "duplicate_seen").forEach { name ->
            val editor = prefs(name).edit()
            if (replace) editor.clear()
            preferences.optJSONObject(name)?.let { values ->
                values.keys().forEach { oldKey ->
                    val oldId = oldKey.toLongOrNull() ?: return@forEach
                    val newId = scanIds[oldId] ?: return@forEach
                    val copy = values.getJSONObject(oldKey)
                    editor.putBoolean(newId.toString(), copy.getBoolean("value"))
                }
            }
            // A failed commit throws here.
            check(editor.commit())
        }
        val activity = DuplicateActivityHistory.backupDatabase(app)
        activity.beginTransaction()
        try {
            if (replace) activity.delete("events", null, null)
            trackedRecords(File(staged.directory, "duplicate-activity.jsonl"), "Restoring duplicate history").forEach { record ->
                require(record.getString("table") == "events")
                // The backed-up id is removed, so stored ids are never overwritten.
                val values = record.getJSONObject("values").apply { remove("id") }
                // On rollback, or when details is not valid JSON, the details are kept unchanged.
                if (!rollback) runCatching { JSONObject(values.getString("details")) }.getOrNull()?.let { details ->
                    if (details.optString("kind") == "pair") {
                        details.optJSONObject("kept")?.let { remapRecordIds(resolver, it) }
                        details.optJSONObject("deleted")?.let { remapRecordIds(resolver, it) }
                    }
                    details.optJSONArray("groups")?.let { groups ->
                        for (groupIndex in 0 until groups.length()) {
                            val group = groups.getJSONArray(groupIndex)
                            for (fileIndex in 0 until group.length()) {
                                remapRecordIds(resolver, group.getJSONObject(fileIndex))
                            }
                        }
                    }
                    // optLong gives 0 when the key is absent, so it is remapped only if a scan
                    // with id 0 was backed up.
                    val oldRequestId = details.optLong("requestId")
                    if (oldRequestId in scanIds) details.put("requestId", scanIds.getValue(oldRequestId))
                    details.optJSONArray("queue")?.let { queue ->
                        for (queueIndex in 0 until queue.length()) {
                            val item = queue.getJSONObject(queueIndex)
                            scanIds[item.optLong("id")]?.let { item.put("id", it) }
                        }
                    }
                    values.put("details", details.toString())
                }
                // Skip events that are already stored.
                val duplicate = activity.rawQuery("SELECT 1 FROM events WHERE time=? AND title=? AND summary=? AND details=? LIMIT 1",
                    arrayOf(values.getLong("time").toString(), values.getString("title"), values.getString("summary"), values.getString("details"))).use { it.moveToFirst() }
                if (!duplicate) activity.insertOrThrow("events", null, restoreDuplicatesValues(values))
            }
            activity.setTransactionSuccessful()
        } finally {
            activity.endTransaction()
        }
    }
}
