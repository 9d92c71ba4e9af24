package app.obvoto.shared.controls

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Fraction for the given counts/bytes, or `null` while indeterminate. Bytes take
 * precedence when [totalBytes] is known; otherwise `completedFiles/totalFiles`
 * files-done. Pass `complete = true` to pin the result to 1.0. A null return ⇒
 * draw the bar indeterminate.
 */
fun operationProgressFraction(
    completedFiles: Int,
    totalFiles: Int,
    completedBytes: Long = 0,
    totalBytes: Long? = null,
    complete: Boolean = false,
): Double? = when {
    // complete wins even with zero or unknown totals; the final clamp turns 5 of 4 files into 1.0.
    complete -> 1.0
    // Bytes beat files: 512 of 2048 bytes gives 0.25 whatever the file counts; a non-positive
    // total falls through rather than dividing by it.
    totalBytes != null && totalBytes > 0 -> completedBytes.toDouble() / totalBytes
    // No positive total of either kind gives null.
    totalFiles > 0 -> completedFiles.toDouble() / totalFiles
    else -> null
}?.coerceIn(0.0, 1.0)

/**
 * Adaptive Material 3 progress bar: a determinate bar *if and only if* there is a
 * known, finite fraction — otherwise it draws the indeterminate (animating) track,
 * never a determinate bar stuck at 0%. The host may supply [color] / [trackColor].
 */
@Composable
fun OperationProgressBar(
    fraction: Float?,
    modifier: Modifier = Modifier,
    color: Color = ProgressIndicatorDefaults.linearColor,
    trackColor: Color = ProgressIndicatorDefaults.linearTrackColor,
) {
    // Non-finite fractions (NaN / infinity) fall back to the indeterminate bar.
    val f = fraction?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
    if (f == null) {
        LinearProgressIndicator(modifier = modifier, color = color, trackColor = trackColor)
    } else {
        LinearProgressIndicator(progress = { f }, modifier = modifier, color = color, trackColor = trackColor)
    }
}
