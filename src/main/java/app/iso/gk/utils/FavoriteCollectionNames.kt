package app.iso.gk.utils

/** Normalises and validates favourite collection names. */
object FavoriteCollectionNames {
    private const val MAX = 80

    fun clean(value: String): String = value.trim()
    fun key(value: String): String = clean(value).lowercase()

    /**
     * Length is counted after trimming, in UTF-16 chars.
     */
    fun valid(value: String): Boolean {
        val cleaned = clean(value)
        // "uncollected" is reserved and may not be used as a collection name.
        return cleaned.length in 1..MAX && cleaned.none(Char::isISOControl) && key(cleaned) != "uncollected"
    }
}
