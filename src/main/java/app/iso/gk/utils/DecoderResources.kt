package app.iso.gk.utils

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener

import app.obvoto.shared.screens.MediaResourceBudget

import com.bumptech.glide.Glide

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmStatic

object DecoderResources {
    /** Target buffer size for the player's load control. */
    const val PLAYER_BUFFER_BYTES = 16 * 1024 * 1024

    private val videoPlayers = AtomicInteger()
    /**
     * The limit is a lambda over the live video-player count, so it reflects players as they start
     * and stop.
     */
    private val gate = DecoderWorkGate { WorkCoordinator.decoderLimit(videoPlayers.get()) }
    private val lastThumbnailTrim = AtomicLong()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun trimThumbnailCachesIfNeeded() {
        val application: Application = WorkCoordinator.application ?: return
        val now = SystemClock.elapsedRealtime()
        val last = lastThumbnailTrim.get()
        // Trims at most once per 5 seconds of elapsed realtime, including time spent in deep
        // sleep.
        if (now - last < 5_000) return
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        // compareAndSet lets only one of several concurrent callers that read the same timestamp
        // do the trim; the rest return.
        if (!MediaResourceBudget.shouldTrimThumbnailCaches(used, runtime.maxMemory()) ||
            !lastThumbnailTrim.compareAndSet(last, now)
        ) {
            return
        }
        // Glide's memory cache is cleared on the main thread.
        mainHandler.post { Glide.get(application).clearMemory() }
    }

    val activeVideoPlayers: Int
        get() = videoPlayers.get()

    /**
     * A zero back buffer keeps no media behind the playback position. The prioritize flag is
     * false, so the byte target can stop loading before the time minimums are met. media3 1.8 (the
     * version served) has one set of buffer durations: the local-playback ones, as the gallery
     * plays local files.
     */
    fun createLoadControl(): DefaultLoadControl =
        DefaultLoadControl.Builder()
            .setTargetBufferBytes(PLAYER_BUFFER_BYTES)
            .setBufferDurationsMs(
                /* minBufferMs = */ 1_000,
                /* maxBufferMs = */ 10_000,
                /* bufferForPlaybackMs = */ 250,
                /* bufferForPlaybackAfterRebufferMs = */ 500
            )
            .setPrioritizeTimeOverSizeThresholds(false)
            .setBackBuffer(0, false)
            .build()

    @JvmStatic
    fun createPlayer(context: Context): ExoPlayer {
        val player = ExoPlayer.Builder(context.applicationContext)
            .setLoadControl(createLoadControl())
            .build()
        // Per-player flag, so a player is counted at most once however often video is enabled.
        val reserved = AtomicBoolean()
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onVideoEnabled(
                eventTime: AnalyticsListener.EventTime,
                decoderCounters: DecoderCounters
            ) {
                if (reserved.compareAndSet(false, true)) videoPlayers.incrementAndGet()
            }

            override fun onVideoDisabled(
                eventTime: AnalyticsListener.EventTime,
                decoderCounters: DecoderCounters
            ) = releaseReservation(reserved)

            // Release also gives up the count, covering a player released while its video is still
            // enabled; the flag stops a double decrement.
            override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) =
                releaseReservation(reserved)
        })
        return player
    }

    private fun releaseReservation(reserved: AtomicBoolean) {
        if (reserved.compareAndSet(true, false)) videoPlayers.decrementAndGet()
    }

    fun <T> decode(priority: Int = 0, checkCancelled: () -> Unit = {}, block: () -> T): T =
        gate.run(priority, checkCancelled) {
            WorkCoordinator.decoderEvent(videoPlayers.get(), gate.activeCount)
            block()
        }

    /** Runs a thumbnail task off the main thread through the decoder gate. */
    @JvmStatic
    fun runThumbnail(task: Runnable) {
        // Throws IllegalStateException if called on the main thread.
        check(Looper.myLooper() != Looper.getMainLooper())
        WorkCoordinator.thumbnailStarted()
        try {
            trimThumbnailCachesIfNeeded()
            decode(priority = 4) { task.run() }
        } finally {
            WorkCoordinator.thumbnailFinished()
        }
    }

    fun retainCurrent(): DecoderWorkGate.Lease? =
        gate.retainCurrent()
}
