/*
 * Lists the ids to delete and never includes newest: with replace, every other entry; without it,
 * only entries created before the cutoff.
 */
package app.iso.gk.utils

object BackupRetention {
    data class Entry(val id: String, val created: Long)
    fun expired(entries: List<Entry>, newest: String, now: Long, days: Int, replace: Boolean): List<String> {
        require(days in 1..365)
        /**
         * For example, days = 5 puts the cutoff 432,000,000 ms before now.
         */
        val cutoff = now - days * 86_400_000L
        return entries.filter { it.id != newest && (replace || it.created < cutoff) }.map { it.id }
    }
}
