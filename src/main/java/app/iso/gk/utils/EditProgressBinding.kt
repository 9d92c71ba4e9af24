/*
 * Shows an EditProgress on the processing layout, makes it visible and switches between
 * indeterminate and determinate display. The JvmName sets the generated class name to
 * EditProgressKt.
 */
@file:JvmName("EditProgressKt")

package app.iso.gk.utils

import androidx.core.view.isVisible
import app.iso.gk.databinding.LayoutProcessingBinding

fun LayoutProcessingBinding.showProgress(value: EditProgress) {
    root.isVisible = true
    txtStage.text = value.stage
    // Indeterminate while the percentage is unknown.
    progressExport.isIndeterminate = value.percent == null
    // The percent text is clamped to 0–99, so 150 shows as 99%, and it is empty when the
    // percentage is null.
    txtPercent.text = value.percent?.let { "${it.coerceIn(0, 99)}%" }.orEmpty()
    // The bar moves, with animation, only when a percentage is known.
    value.percent?.let { progressExport.setProgressCompat(it.coerceIn(0, 99), true) }
}
