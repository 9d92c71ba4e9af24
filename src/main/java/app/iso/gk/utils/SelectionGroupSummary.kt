/*
 * Holds one selection group's id, label, first adapter row and count.
 */
package app.iso.gk.utils

data class SelectionGroupSummary(
    val id: Long,
    val label: String,
    val firstAdapterPosition: Int?,
    val count: Int
)
