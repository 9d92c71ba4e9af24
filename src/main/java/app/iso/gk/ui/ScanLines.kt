/*
 * Flattens a history event and its JSON data into display lines in a fixed order: the summary, the
 * message, the queue, a folder heading with its folders, and then the numbered duplicate groups.
 */
package app.iso.gk.ui

import app.iso.gk.utils.DuplicateActivityHistory
import org.json.JSONObject

internal fun DuplicateActivityHistory.Event.scanLines(data: JSONObject): List<String> = buildList {
    add(summary)
    // A missing or blank message adds no line.
    data.optString("message").takeIf { it.isNotBlank() }?.let(::add)
    data.optJSONArray("queue")?.let { queue ->
        if (queue.length() > 0) add("Queue order at this event")
        for (index in 0 until queue.length()) {
            // Queue entries are numbered from 1, so index 0 shows as "1. label".
            add("${index + 1}. ${queue.getJSONObject(index).getString("label")}")
        }
    }
    // The heading is always added, even when there is no folders array.
    add(if (data.optString("kind") == "activity") "Scan locations" else "Folders scanned")
    data.optJSONArray("folders")?.let { folders ->
        for (index in 0 until folders.length()) add(folders.getString(index))
    }
    data.optJSONArray("groups")?.let { groups ->
        for (index in 0 until groups.length()) {
            add("Duplicate group ${index + 1}")
            val group = groups.getJSONArray(index)
            for (entry in 0 until group.length()) {
                val item = group.getJSONObject(entry)
                // Each duplicate is one line with the name and folder joined by a newline, and a
                // missing field shows as empty text.
                add("${item.optString("name")}\n${item.optString("folder")}")
            }
        }
    }
}
