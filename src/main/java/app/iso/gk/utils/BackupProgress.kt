/*
 * Holds a transfer stage with optional counts and turns them into a progress value from 0 to 1000
 * and a text label.
 */
package app.iso.gk.utils

import java.text.NumberFormat

/** Transfer progress; null total is the only indeterminate form. */
data class BackupProgress(
    val stage: String,
    val completed: Long = 0L,
    val total: Long? = null
) {
    val indeterminate get() = total == null
    /**
     * Clamps completed into 0..total and scales to 0..1000, so 250 of 1000 gives 250 and the label
     * shows 25%; a total of zero or less counts as full.
     */
    val value get() = total?.let { if (it <= 0L) 1000 else ((completed.coerceIn(0L, it) / it.toDouble()) * 1000).toInt() } ?: 0
    fun label(): String = total?.let {
        val format = NumberFormat.getIntegerInstance()
        "$stage · ${format.format(completed.coerceIn(0, it.coerceAtLeast(0)))}/${format.format(it.coerceAtLeast(0))} · ${value / 10}%"
    } ?: stage
}
