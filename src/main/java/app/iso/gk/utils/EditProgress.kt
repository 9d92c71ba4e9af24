/*
 * Describes an edit task's progress as a stage label plus an optional percentage, where null means
 * the amount is unknown.
 */
package app.iso.gk.utils

data class EditProgress(val stage: String, val percent: Int? = null)
