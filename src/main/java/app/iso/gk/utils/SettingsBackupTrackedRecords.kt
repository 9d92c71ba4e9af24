/*
 * Wraps records(file) in a lazy sequence that reports progress for stage, using the count of
 * non-blank lines as the total and reporting zero first, then once after each record.
 */
package app.iso.gk.utils

import java.io.File
import org.json.JSONObject

private fun SettingsBackup.trackedRecords(file: File, stage: String): Sequence<JSONObject> = sequence {
    val total = file.useLines { lines -> lines.count { it.isNotBlank() }.toLong() }
    var done = 0L
    report(stage, done, total)
    for (record in records(file)) {
        yield(record)
        done += 1
        report(stage, done, total)
    }
}
