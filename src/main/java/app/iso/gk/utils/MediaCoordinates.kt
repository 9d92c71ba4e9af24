package app.iso.gk.utils

/** A location recorded in a photo's or video's metadata. */
data class MediaCoordinates(val latitude: Double, val longitude: Double) {
    companion object {
        // ISO 6709 as video containers store it: "+37.7749-122.4194/" or with an altitude after.
        private val iso6709 = Regex("""^\s*([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""")

        /** Null for values off the globe, and for 0,0, which writers use for "no fix". */
        fun valid(latitude: Double, longitude: Double): MediaCoordinates? =
            if (latitude.isNaN() || longitude.isNaN() || latitude !in -90.0..90.0 ||
                longitude !in -180.0..180.0 || (latitude == 0.0 && longitude == 0.0)
            ) null else MediaCoordinates(latitude, longitude)

        fun parse(value: String?): MediaCoordinates? {
            val match = value?.let(iso6709::find) ?: return null
            return valid(match.groupValues[1].toDouble(), match.groupValues[2].toDouble())
        }
    }
}
