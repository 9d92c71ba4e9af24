/*
 * Matches names against a query while ignoring accents. foldAccents decomposes text to NFD and
 * drops the combining marks. matches builds a fresh BrowseNameQuery using that folding on each
 * call.
 */
package app.iso.gk.utils

import java.text.Normalizer

object NameSearch {
    fun foldAccents(value: String): String {
        // Plain ASCII needs no decomposition.
        if (value.all { it.code < 128 }) return value
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        val kept = StringBuilder(normalized.length)
        normalized.forEach { c ->
            val category = Character.getType(c)
            // For example, "é" decomposes to "e" plus a combining acute. The acute is a
            // non-spacing mark, so only "e" is kept.
            if (category != Character.NON_SPACING_MARK.toInt() &&
                category != Character.COMBINING_SPACING_MARK.toInt() &&
                category != Character.ENCLOSING_MARK.toInt()
            ) {
                kept.append(c)
            }
        }
        return kept.toString()
    }

    internal fun prepare(query: String): BrowseNameQuery = BrowseNameQuery(query, NameSearch::foldAccents)

    fun matches(name: String, query: String): Boolean = prepare(query).matches(name)
}
