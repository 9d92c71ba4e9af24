/*
 * Immutable snapshot of the empty-folders screen: folder selections, flags, status text, preview
 * strings, and a remaining count that defaults to zero.
 */
package app.obvoto.shared.screens

data class EmptyFoldersContentState(
    val folders: List<EmptyFolderSelection>,
    val enabled: Boolean,
    val markers: Boolean,
    val busy: Boolean,
    val status: String,
    val canRecycle: Boolean,
    val preview: List<String>,
    val remaining: Int = 0,
)
