/*
 * Matches names against a search query that is folded once up front. The query is split into
 * terms, either by letter-or-digit runs or by the given regex. Every term must occur in the folded
 * name, and the browse-letter filter must also pass.
 */
package app.iso.gk.utils

internal class BrowseNameQuery(
    query: String,
    private val fold: (String) -> String,
    termPattern: Regex? = null,
) {
    private val input = fold(query)
    private val literal = input.trim()
    private val terms = if (termPattern == null) {
        letterOrDigitTerms(input)
    } else {
        // Terms are kept as ranges into the folded input rather than as substrings.
        termPattern.findAll(input).map { it.range }.toList()
    }

    fun matches(name: String, letters: Set<String> = emptySet()): Boolean {
        if (literal.isEmpty() && letters.isEmpty()) return true
        val text = fold(name)
        val left = if (terms.isEmpty()) {
            // A query with no terms, such as pure punctuation, falls back to a substring check of
            // the trimmed query.
            text.contains(literal, ignoreCase = true)
        } else {
            terms.all { text.containsTerm(it) }
        }
        return left && matchesFoldedBrowseLetters(text, text.length, letters)
    }

    /**
     * Tries every start offset, comparing against the term's range of the query without case.
     */
    private fun String.containsTerm(term: IntRange): Boolean {
        val length = term.count()
        val last = this.length - length
        if (last < 0) return false
        for (start in 0..last) {
            if (regionMatches(start, input, term.first, length, ignoreCase = true)) return true
        }
        return false
    }
}
