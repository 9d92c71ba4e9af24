/*
 * Returns the latest back-stack entry that is a tab, or null.
 */
package app.iso.gk.utils

internal object BottomTabSelection {

    fun owner(backStack: List<Int>, tabs: Set<Int>): Int? =
        backStack.lastOrNull(tabs::contains)
}
