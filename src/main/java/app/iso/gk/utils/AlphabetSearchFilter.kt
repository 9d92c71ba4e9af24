/*
 * Keeps up to five chosen browse letters in the order they were picked, and matches names against
 * them through matchesBrowseLetters with accent folding.
 */
package app.iso.gk.utils

class AlphabetSearchFilter {
    private val letters = linkedSetOf<String>()

    val selected: Set<String>
        get() = letters.toSet()

    fun clear() {
        letters.clear()
    }

    fun toggle(letter: String): Boolean {
        // Only "#" or a single uppercase A–Z or 0–9 is allowed; anything else throws
        // IllegalArgumentException.
        require(letter == "#" || letter.length == 1 && (letter[0] in 'A'..'Z' || letter[0] in '0'..'9'))
        if (letters.remove(letter)) return true
        // false means a sixth letter was refused; removing a letter always returns true.
        if (letters.size == 5) return false
        letters.add(letter)
        return true
    }

    companion object {
        fun matchesMediaName(rawName: String?, visibleName: String, letters: Set<String>): Boolean {
            val name = rawName ?: visibleName
            // Only a raw name has its extension cut off: "Song.mp3" matches within "Song", while
            // ".hidden" keeps its full length because the dot is at index 0.
            val stemEnd = if (rawName == null) name.length else name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            return matchesWithin(name, stemEnd, letters)
        }

        fun matches(name: String, letters: Set<String>): Boolean =
            matchesWithin(name, name.length, letters)

        private fun matchesWithin(name: String, matchLength: Int, letters: Set<String>): Boolean =
            matchesBrowseLetters(name, matchLength, letters, NameSearch::foldAccents)
    }
}
