/*
 * Lists the app's pages with their display labels and navigation routes, and maps route strings
 * back to pages.
 */
package app.obvoto.shared.screens

enum class SyncPage(val label: String, val route: String = label) {
    DEVICES("Devices"),
    FOLDERS("Folders", route = "Pairs"),
    HISTORY("History"),
    SETTINGS("Settings"),
    ABOUT("About"),
    FOLDER_EDITOR("Folder pair");

    companion object {
        val tabs: List<SyncPage> = entries.filterNot { it == FOLDER_EDITOR }
        /**
         * Resolution is by route or label, so "Pairs", "Folders" and "Sync" all give FOLDERS. A
         * null or unknown route gives null.
         */
        fun fromRoute(route: String?): SyncPage? = when (route) {
            "Sync" -> FOLDERS
            else -> entries.firstOrNull { route == it.route || route == it.label }
        }
    }
}
