package app.obvoto.shared.gestures

import kotlin.math.abs

/**
 * Mașina de stări a gestului: `move` decide dacă mișcarea e revendicată
 * ca swipe orizontal spre tabul vecin, iar `finish` întoarce la eliberare
 * indexul tabului de selectat sau `null`.
 */
internal class AdjacentTabGesture(
    private val index: Int,
    private val count: Int,
    private val touchSlop: Float,
    density: Float,
) {
    private val claimDistance = 24f * density
    private val commitDistance = 64f * density

    /**
     * Index -1 is accepted: from it only a leftward swipe reaches tab 0, while a rightward one
     * targets -2 and cancels.
     */
    private var cancelled = count < 2 || index !in -1..<count
    private var claimed: Int? = null

    val active get() = !cancelled

    /** Întoarce true dacă gestul e revendicat ca swipe orizontal. */
    fun move(dx: Float, dy: Float, elapsedMs: Long): Boolean {
        if (cancelled) return false
        // Once claimed, every later move counts as claimed, whatever its direction.
        claimed?.let { return true }
        if (elapsedMs > 400L || (abs(dy) > touchSlop && abs(dy) > abs(dx))) {
            cancel()
            return false
        }
        // Below the distance or a 1.7:1 horizontal ratio, the gesture stays undecided rather than
        // cancelled. At density 2, dx must exceed 48 px.
        if (abs(dx) <= claimDistance || abs(dx) <= abs(dy) * 1.7f) return false
        val adjacent = adjacent(dx)
        if (adjacent in 0..<count) claimed = adjacent else cancel()
        return claimed != null
    }

    /** Tabul vecin de selectat la eliberare, sau null; gestul se încheie oricum. */
    fun finish(dx: Float): Int? = claimed
        ?.takeIf { !cancelled && abs(dx) >= commitDistance && adjacent(dx) == it }
        .also { cancel() }

    fun cancel() {
        cancelled = true
    }

    private fun adjacent(dx: Float) = index + if (dx < 0f) 1 else -1
}
