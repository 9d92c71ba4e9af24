/*
 * Pure rules for transfer automation: which requests the move and copy settings allow, and how
 * destination paths are normalized.
 */
package app.iso.gk.utils

object TransferAutomationPolicy {
    fun allows(copy: Boolean?, moveEnabled: Boolean, copyEnabled: Boolean) = when (copy) {
        true -> copyEnabled
        false -> moveEnabled
        null -> moveEnabled || copyEnabled
    }

    /**
     * For example, "/a/", "/a", "b" and "/" yield only "/a".
     */
    fun destinations(paths: Collection<String>) = paths
        .filter { it.startsWith("/") }
        .map { it.trimEnd('/') }
        .filter { it.isNotEmpty() }
        .distinct()
}
