/*
 * Holds one control action with its display title and optional detail text.
 */
package app.obvoto.shared.screens

data class ViewerControlEntry(
    val action: ViewerControlAction,
    val title: String,
    val detail: String? = null,
)
