/*
 * Matching rules over a flattened node list, where each Node names its parent by index, used to
 * find a clear-cache button and a storage row by visible text. Text is compared only after
 * normalize, so label sets must hold trimmed, lowercased, single-spaced strings. cacheButton and
 * storageRow start at a node whose text is a label and test it and its nearest ancestors for a
 * clickable target; the other helpers give a pacing delay and a freshness check for a requested
 * run.
 */
package app.iso.gk.cache

import java.util.Locale

object CacheCleanerRules {
    private val whitespace = Regex("\\s+")
    fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT).replace(whitespace, " ")

    fun cacheButton(nodes: List<Node>, labels: Labels): Match? {
        nodes.indices.forEach { index ->
            if (normalize(nodes[index].text) !in labels.cache) return@forEach
            var current = index
            repeat(4) {
                val node = nodes.getOrNull(current) ?: return@repeat
                if (node.clickable && (node.role.endsWith("Button") || node.id.substringAfterLast('/') in setOf("button1", "button2", "clear_cache_button", "button_clear_cache", "clear_cache_btn", "clear_cache"))) {
                    // Texts of all nodes lying inside the candidate button (walking up at most 52 parents)
                    val inside = nodes.indices.filter { item ->
                        var walker = item
                        var match = false
                        repeat(52) {
                            if (walker == current) match = true
                            walker = nodes.getOrNull(walker)?.parent ?: -1
                        }
                        match
                    }.map { normalize(nodes[it].text) }.filter(String::isNotBlank)
                    // Accepted only when every non-blank text under the candidate is a cache
                    // label: a button holding just "clear cache" passes, one that also holds
                    // "clear storage" does not.
                    if (inside.isNotEmpty() && inside.all { it in labels.cache }) return Match(current, node.enabled)
                } else {
                    current = node.parent
                }
            }
        }
        return null
    }

    fun storageRow(nodes: List<Node>, labels: Labels): Int? = nodes.indices.firstNotNullOfOrNull { index ->
        if (normalize(nodes[index].text) !in labels.storage) return@firstNotNullOfOrNull null
        var current = index
        repeat(4) {
            val node = nodes.getOrNull(current) ?: return@firstNotNullOfOrNull null
            // Tests the label node and at most three ancestors; a parent index outside the list
            // abandons this label and moves to the next.
            if (node.enabled && node.clickable) return current
            current = node.parent
        }
        null
    }

    fun targetVisible(nodes: List<Node>, label: String): Boolean = normalize(label).let { wanted -> nodes.any { normalize(it.text) == wanted } }
    fun paceDelay(pro: Boolean): Long = if (pro) 0L else 900L
    /**
     * Ten minutes is 600,000 ms: requested 1,000 passes up to now 601,000 and fails at 601,001; a
     * zero or negative request never counts.
     */
    fun pendingRunFresh(requested: Long, now: Long): Boolean = requested > 0L && now >= requested && now - requested <= 10 * 60_000L

    data class Node(val parent: Int, val text: String, val clickable: Boolean, val enabled: Boolean, val path: List<Int>, val role: String = "", val id: String = "", val scrollable: Boolean = false)
    data class Labels(val cache: Set<String>, val storage: Set<String>)
    data class Match(val index: Int, val enabled: Boolean)
}
