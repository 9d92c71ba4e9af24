/*
 * Implements the browse-letter filter used alongside name search, and splits query text into
 * letter-or-digit terms. matchesBrowseLetters folds a name only when it contains a non-ASCII
 * character, then defers to matchesFoldedBrowseLetters, which requires every selected letter to
 * pass.
 */
package app.iso.gk.utils

/**
 * Checks [letters] against [name] up to [end]. Names with non-ASCII characters
 * are folded first; ASCII names are checked in place.
 */
fun matchesBrowseLetters(
    name: String,
    end: Int,
    letters: Set<String>,
    fold: (String) -> String,
): Boolean {
    if (letters.isEmpty()) return true
    var folded = name
    for (index in name.indices) {
        if (name[index].code >= 0x80) {
            folded = fold(name.substring(0, end))
            break
        }
    }
    // Folding can change the length, so the folded prefix's own length replaces end.
    return matchesFoldedBrowseLetters(folded, if (folded === name) end else folded.length, letters)
}

internal fun matchesFoldedBrowseLetters(name: String, end: Int, letters: Set<String>): Boolean {
    if (letters.isEmpty()) return true
    var index = 0
    // Leading whitespace is skipped to find the first character, and an all-whitespace prefix
    // gives null, which "#" accepts.
    while (index < end && name[index].isWhitespace()) index++
    val first = if (index >= end) null else name[index].uppercaseChar()
    return letters.all { letter ->
        if (letter == "#") {
            // "#" accepts names that do not start with A-Z
            return@all first == null || first !in 'A'..'Z'
        }
        // Other letters may appear anywhere before end, not only at the start; for example, "B"
        // matches "Abc".
        val start = name.indexOf(letter, ignoreCase = true)
        start >= 0 && start + letter.length <= end
    }
}

/**
 * Returns index ranges of maximal letter-or-digit runs; for example, "ab-12 c" gives 0..1, 3..4
 * and 6..6.
 */
internal fun letterOrDigitTerms(input: String): List<IntRange> {
    val terms = mutableListOf<IntRange>()
    var index = 0
    while (index < input.length) {
        if (!input[index].isLetterOrDigit()) {
            index++
            continue
        }
        val start = index
        index++
        while (index < input.length && input[index].isLetterOrDigit()) index++
        terms += start until index
    }
    return terms
}
