/*
 * Holds one transferred file's state and derives its progress fraction for display.
 */
package app.obvoto.shared.controls

data class QuickShareFileState(
    val name: String,
    val status: String,
    val sizes: String,
    val bytes: Long,
    val size: Long,
) {
    val progress: Float
        get() = when {
            size > 0 -> (bytes.toDouble() / size.toDouble()).coerceIn(0.0, 1.0).toFloat()
            // Without a known size, only these two status strings count as finished.
            status in listOf("Completed", "Verified") -> 1f
            else -> 0f
        }
}
