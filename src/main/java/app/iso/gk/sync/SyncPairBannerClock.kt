/*
 * Measures how long a banner has shown, counting from its first frame; later firstFrame calls keep
 * the earliest time.
 */
package app.iso.gk.sync

class SyncPairBannerClock(private val durationMillis: Long = VISIBLE_MILLIS) {
  var firstFrameAt: Long? = null
    private set

  init {
    require(durationMillis > 0)
  }

  fun firstFrame(now: Long) {
    if (firstFrameAt == null) firstFrameAt = now
  }

  fun visibleMillis(now: Long): Long =
    firstFrameAt?.let { (now - it).coerceAtLeast(0) } ?: 0

  fun remaining(now: Long): Long =
    (durationMillis - visibleMillis(now)).coerceAtLeast(0)

  /**
   * Dismissal is refused until a frame has been seen and the full duration has passed.
   */
  fun mayDismiss(now: Long) =
    firstFrameAt != null && visibleMillis(now) >= durationMillis

  companion object {
    const val VISIBLE_MILLIS = 7_000L
  }
}
