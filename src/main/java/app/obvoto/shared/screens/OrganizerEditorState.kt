/*
 * Immutable snapshot of the organizer rule editor's fields; includeExisting stays null unless a
 * value is supplied.
 */
package app.obvoto.shared.screens

data class OrganizerEditorState(
    val source: String,
    val destination: String,
    val keyword: String,
    val allFiles: Boolean,
    val recursive: Boolean,
    val exclusions: List<OrganizerExcludedFolder>,
    val includeExisting: Boolean? = null,
)
