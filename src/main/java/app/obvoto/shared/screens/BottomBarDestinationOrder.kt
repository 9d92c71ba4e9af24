/*
 * Builds a new bottom-bar order that shows destination: visible items first, then the hidden ones
 * in their old order.
 */
package app.obvoto.shared.screens

internal fun <T> addBottomBarDestination(
    order: List<T>,
    shown: Set<T>,
    destination: T,
    settings: T
): List<T> {
    if (destination in shown) return order
    val visible = order.filter { it in shown }
    // Example: with shown items A and S, and S as settings, the result begins A, destination, S.
    val compactVisible = if (visible.lastOrNull() == settings) {
        visible.dropLast(1) + destination + settings
    } else {
        visible + destination
    }
    return compactVisible + order.filter { it !in shown && it != destination }
}
