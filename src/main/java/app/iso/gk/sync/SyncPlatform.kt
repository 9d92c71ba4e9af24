/*
 * Folds null or unrecognised platform strings into "unknown", so label always finds a matching
 * case.
 */
package app.iso.gk.sync

/** Platform identifiers of sync devices and their display labels. */
object SyncPlatform {
    const val LOCAL = "android"
    val values = setOf("ios", "android", "macos", "windows", "unknown")

    /**
     * Matching is case-sensitive, so "iOS" becomes "unknown".
     */
    fun normalized(value: String?): String = value?.takeIf { it in values } ?: "unknown"

    fun label(value: String?): String = when (normalized(value)) {
        "ios" -> "Apple iOS device"
        "android" -> "Android device"
        "macos" -> "Mac computer"
        "windows" -> "Windows computer"
        else -> "Device platform unknown"
    }
}
