/*
 * Defines three scan priorities, each with a storage key, display text and a delay in
 * milliseconds. decode maps a stored key back, falling back to GENERAL for null or unrecognised
 * values.
 */
package app.obvoto.shared

enum class ScanPriority(
    val key: String,
    val label: String,
    val detail: String,
    val delayMillis: Long,
) {
    APP("app", "Phone use", "Smoother browsing", 20L),
    GENERAL("general", "General", "Balanced · Default", 5L),
    SCAN("scan", "Scan speed", "Faster scanning", 0L);

    companion object {
        fun decode(value: String?): ScanPriority = when (value) {
            "app" -> APP
            "scan" -> SCAN
            else -> GENERAL
        }
    }
}
