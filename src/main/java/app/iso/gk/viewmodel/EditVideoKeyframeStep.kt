/*
 * Runs VideoSyncPoints.step for a keyframe move and turns any thrown exception into a null result.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.VideoSyncPoints

internal suspend fun keyframeStep(
    path: String,
    current: Long,
    increase: Boolean,
    minimum: Long,
    maximum: Long,
    duration: Long,
) = runCatching {
    VideoSyncPoints.step(path, current, increase, minimum, maximum, duration)
}.getOrNull()
