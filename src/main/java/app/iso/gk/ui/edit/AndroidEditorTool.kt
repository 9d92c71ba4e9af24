/*
 * Holds an editor tool's id, label and icon integers, plus two optional accessibility fields, one
 * text and one integer.
 */
package app.iso.gk.ui.edit

data class AndroidEditorTool(
    val id: Int,
    val label: Int,
    val icon: Int,
    val accessibilityLabel: String? = null,
    val accessibilityLabelRes: Int? = null
)
