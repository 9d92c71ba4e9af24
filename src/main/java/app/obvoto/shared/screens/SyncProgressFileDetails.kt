/*
 * Holds optional extras for a file's progress. It writes them as wire fields and reads them back
 * through lookups the caller supplies, dropping any value that fails validation.
 */
package app.obvoto.shared.screens

data class SyncProgressFileDetails(
    val dimensions: String? = null,
    val mark: SyncProgressMark? = null,
) {
    internal fun fields(): Map<String, Any> = buildMap {
        dimensions?.let { put("progressDimensions", it) }
        mark?.let { put("progressMark", it.wireValue) }
    }

    companion object {
        /**
         * Matches two integers from 1 to 999999 with no leading zero, joined by " × ". For
         * example, "1920 × 1080" is accepted and "0 × 5" is rejected.
         */
        private val dimensionsFormat = Regex("[1-9][0-9]{0,5} × [1-9][0-9]{0,5}")

        internal fun read(
            text: (String) -> String,
            number: (String) -> Long?,
            allowMark: Boolean,
        ) = SyncProgressFileDetails(
            dimensions = text("progressDimensions").takeIf { dimensionsFormat.matches(it) },
            mark = if (allowMark) {
                // The mark stays null when the lookup gives null or when no entry has that wire
                // value.
                SyncProgressMark.entries.firstOrNull { it.wireValue == number("progressMark") }
            } else {
                null
            },
        )
    }
}
