/*
 * Toggles item in kept, ignoring items outside group and never removing the group's last keeper.
 */
package app.iso.gk.utils

fun <K> toggleDuplicateKeeper(kept: Set<K>, group: Set<K>, item: K): Set<K> = when {
    item !in group -> kept
    item !in kept -> kept + item
    group.isEmpty() -> kept
    group.none { it != item && it in kept } -> kept
    else -> kept - item
}
