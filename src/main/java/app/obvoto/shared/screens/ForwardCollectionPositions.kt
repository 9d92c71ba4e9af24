/*
 * Converts flat list positions to item indexes and pass numbers for a repeating list, and chooses
 * how many passes to lay out while scrolling; Long arithmetic capped at Int.MAX_VALUE stops large
 * sizes overflowing.
 */
package app.obvoto.shared.screens

/**
 * Maps positions in a repeating list, where each pass holds the items followed by one divider slot.
 */
internal object ForwardCollectionPositions {
    /**
     * The last pass has no trailing divider: size 3, passes 2 gives 2*4-1 = 7.
     */
    fun count(size: Int, repeating: Boolean, passes: Int): Int =
        if (!repeating || size == 0) {
            size
        } else {
            (passes * (size.toLong() + 1L) - 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }

    /**
     * Size 3, position 5: source 5 % 4 = 1 and pass 5 / 4 = 1; displayPosition maps back to 1*4+1
     * = 5.
     */
    fun source(position: Int, size: Int, repeating: Boolean): Int =
        if (repeating && size in 1 until Int.MAX_VALUE) position % (size + 1) else position

    fun pass(position: Int, size: Int, repeating: Boolean): Int =
        if (repeating && size in 1 until Int.MAX_VALUE) position / (size + 1) else 0

    fun isDivider(position: Int, size: Int, repeating: Boolean): Boolean =
        repeating && size > 0 && source(position, size, repeating) == size

    fun displayPosition(position: Int, size: Int, pass: Int): Int =
        (pass * (size.toLong() + 1L) + position).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    fun nextPassThreshold(
        size: Int,
        passes: Int,
        lookAhead: Int,
        minimumVisible: Int = 0,
    ): Int = ((passes - 1L) * (size.toLong() + 1L) - lookAhead)
        .coerceIn(minimumVisible.toLong(), Int.MAX_VALUE.toLong())
        .toInt()

    /**
     * Collapses to one pass when the items fit, opens a second when forward scroll is possible,
     * and adds one once lastVisible reaches the threshold: size 3, passes 2, lastVisible 3 meets
     * threshold 3, giving 3.
     */
    fun measuredPasses(
        size: Int,
        passes: Int,
        lastVisible: Int?,
        originalFits: Boolean,
        canScrollForward: Boolean,
    ): Int = when {
        passes > 1 && originalFits -> 1
        passes == 1 && canScrollForward && size in 1 until Int.MAX_VALUE / 2 -> 2
        passes > 1 &&
            lastVisible != null &&
            canAddPass(size, passes) &&
            lastVisible >= nextPassThreshold(size, passes, lookAhead = 1) -> passes + 1
        else -> passes
    }

    fun canAddPass(size: Int, passes: Int): Boolean =
        size > 0 && passes >= 2 && (passes + 1L) * (size.toLong() + 1L) < Int.MAX_VALUE.toLong()

    fun canRepeat(enabled: Boolean, contentCount: Int): Boolean =
        enabled && contentCount > 1
}
