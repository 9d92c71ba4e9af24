package app.iso.gk.utils

/**
 * How media and albums are ordered; stored by name in the settings.
 */
enum class LibrarySortMode {
    NAME_ASCENDING,
    NAME_DESCENDING,
    DATE_ASCENDING,
    DATE_DESCENDING,
    SIZE_ASCENDING,
    SIZE_DESCENDING,
    LAST_MODIFIED_ASCENDING,
    LAST_MODIFIED_DESCENDING,
}
