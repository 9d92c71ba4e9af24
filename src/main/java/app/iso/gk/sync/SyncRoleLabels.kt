/*
 * Works out which of the Cloud and Node roles apply to a folder set, seen from the local or the
 * peer side, and formats them as a label suffix.
 */
package app.iso.gk.sync

object SyncRoleLabels {
    private val order = listOf("Cloud", "Node")

    fun roles(
        folderReceived: List<Boolean>,
        savedLocalCloud: Boolean?,
        local: Boolean
    ): List<String> {
        fun present(cloud: Boolean) = if (local) cloud else !cloud
        // A received folder counts as not Cloud. With no folders, the saved flag is used, and a
        // null flag adds no role.
        val values = (if (folderReceived.isEmpty()) listOfNotNull(savedLocalCloud) else folderReceived.map { !it })
            .map(::present)
        return order.filter { role -> values.any { it && role == "Cloud" || !it && role == "Node" } }
    }

    fun suffix(roles: Iterable<String>): String {
        val present = roles.toSet()
        // For example, ["Node", "Cloud"] gives " · Cloud / Node", and no roles gives an empty
        // string.
        return order.filter(present::contains).joinToString(" / ").takeIf { it.isNotEmpty() }?.let { " \u00b7 $it" }.orEmpty()
    }

    fun managedByPeer(roles: List<String>): Boolean = roles == listOf("Cloud")
}
