/*
 * Bit set backed by a growable LongArray. usedWords tracks the highest touched word, so clear
 * zeroes only those words and previousSetBit skips the empty tail.
 */
package app.iso.gk.utils

internal class DuplicateCandidateBits {
    private var words = LongArray(1)
    private var usedWords = 0

    fun clear() { java.util.Arrays.fill(words, 0, usedWords, 0L); usedWords = 0 }

    fun set(index: Int) {
        val word = index / 64
        if (word >= words.size) {
            // Doubles the array size, or grows straight to the needed word if that is larger.
            words = words.copyOf(maxOf(words.size * 2, word + 1))
        }
        words[word] = words[word] or (1L shl (index % 64))
        usedWords = maxOf(usedWords, word + 1)
    }

    /** Returns the highest set bit at or below [from], or -1 if there is none. */
    fun previousSetBit(from: Int): Int {
        if (from < 0 || usedWords == 0) return -1
        var word = minOf(from / 64, usedWords - 1)
        var value = words[word]
        // Masks off bits above from in its own word; for from = 70, word 1 keeps bits 0..6.
        if (word == from / 64) value = value and (-1L ushr (63 - from % 64))
        while (value == 0L) {
            if (word == 0) return -1
            word--
            value = words[word]
        }
        // Converts the highest set bit of the word into a global index.
        return word * 64 + 63 - java.lang.Long.numberOfLeadingZeros(value)
    }
}
