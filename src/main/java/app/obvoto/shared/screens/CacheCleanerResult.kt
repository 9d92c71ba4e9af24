package app.obvoto.shared.screens

/** The summary shown once a cleanup has finished; lifetime may be blank. */
data class CacheCleanerResult(
    val title: String,
    val bytes: String,
    val lifetime: String,
    val details: String,
    val explanation: String,
)
