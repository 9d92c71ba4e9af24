/*
 * Holds one detail row: a value with an optional label.
 */
package app.obvoto.shared.screens

data class MediaDetailField(
    val label: String?,
    val value: String,
)
