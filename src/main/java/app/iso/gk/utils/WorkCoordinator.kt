/*
 * Tracks pending foreground-priority work, cache and thumbnail users, open viewers, resumed
 * activities, thermal status, low memory and a recent-interaction deadline, and turns them into
 * limits for background scanning and media decoding. install must run first: it records the
 * Application, reads thermal status and registers lifecycle callbacks. Until then app is null,
 * diagnostics are skipped and canBorrowWorkers returns true. scan work passes through an
 * AdaptiveWorkGate whose limit comes from scanLimit. primary and prioritized count wrapped work in
 * owners so the limit reacts to it.
 */
package app.iso.gk.utils

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Debug
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import app.iso.gk.sync.SyncScanPriority
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

/**
 * Observes user demand and authorizes background work against the current device budget.
 *
 * Admission depends on foreground use, activity visibility, thermal state, memory pressure,
 * and media-decoder demand.
 */
object WorkCoordinator {
    /** Number of work items wrapped by [primary] that have not finished yet. */
    private val owners = AtomicInteger()
    /**
     * Count of cache() calls still running; nonzero sets the cache flag in scanLimit only.
     */
    private val cacheUsers = AtomicInteger()
    /**
     * Changed only by thumbnailStarted and thumbnailFinished; it sets the cache flag in both
     * scanLimit and decoderLimit.
     */
    private val thumbnailUsers = AtomicInteger()
    /**
     * Resumed activities whose class name contains .viewer., .edit. or .gallery.; nonzero makes
     * demand interactive and refuses borrowing.
     */
    private val viewers = AtomicInteger()
    /**
     * Raised on resume and lowered on pause, so it counts resumed activities, not started ones.
     */
    private val visibleActivities = AtomicInteger()
    /**
     * Last applied scan limit; -1 means none yet, so the first scanLimit call adopts its target
     * directly.
     */
    private var lastLimit = -1
    /**
     * The gate gets scanLimit as a function, so each time it asks, the limit is recomputed from
     * current demand.
     */
    private val gate = AdaptiveWorkGate(::scanLimit)
    /**
     * Time of the last decoder.admission log, advanced by compare-and-set.
     */
    private val decoderLogAt = AtomicLong()
    private val workerCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val lastWorkerLog = ConcurrentHashMap<String, Long>()

    /**
     * elapsedRealtime deadline set by interaction(); before it, demand counts as user input and
     * borrowing is refused.
     */
    @Volatile
    private var interactiveUntil = 0L

    /** Set by [install]; null until then. */
    @Volatile
    private var app: Application? = null
    /**
     * PowerManager thermal status; stays 0 below API 29 because no listener is added there.
     */
    @Volatile
    private var thermal = 0
    @Volatile
    private var lowMemory = false
    @Volatile
    private var memoryCheckedAt = 0L
    /**
     * Time a higher target was first seen; 0 means no raise is pending.
     */
    private var recoverySince = 0L

    internal fun isForeground(): Boolean = visibleActivities.get() > 0

    internal val application: Application?
        get() = app
    private fun scanLimit(): Int {
        val now = SystemClock.elapsedRealtime()
        // Refresh first so lowMemory in the demand below is at most two seconds old.
        refreshMemoryPressure(now)
        val runtime = Runtime.getRuntime()
        // heapFraction is used Java heap over max heap, e.g. 200 MB used of 512 MB gives about
        // 0.39; userInput reflects only the grace deadline, while interactive also counts open
        // viewers.
        val demand = WorkCapacityPolicy.Demand(
            owners = owners.get(),
            cache = cacheUsers.get() > 0 || thumbnailUsers.get() > 0,
            thermal = thermal,
            lowMemory = lowMemory,
            heapFraction = (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory(),
            nativeMb = (Debug.getNativeHeapAllocatedSize() / (1024 * 1024)),
            cores = runtime.availableProcessors(),
            userInput = now < interactiveUntil,
            foreground = visibleActivities.get() > 0,
            interactive = viewers.get() > 0 || now < interactiveUntil,
        )
        val target = app?.let { DuplicateScanPriority.capacity(it, demand) }
            ?: WorkCapacityPolicy.scanLimit(demand)
        // Drops apply at once, raises wait: with lastLimit 4, a target of 2 is returned and logged
        // immediately; a target of 6 returns 4 until 6 has been seen for 3000 ms.
        if (lastLimit < 0 || target <= lastLimit) {
            // Any target at or below the current limit cancels a pending raise, so the delay
            // restarts if demand dips.
            recoverySince = 0L
            return target.also {
                if (it != lastLimit) {
                    lastLimit = it
                    app?.let { host -> DuplicateDiagnostics.mark(host, "resources", "capacity.changed", "scanWorkers=$it owners=${demand.owners} interactive=${demand.interactive} cache=${demand.cache} thermal=$thermal lowMemory=$lowMemory") }
                }
            }
        }
        // A higher limit is only applied after it has held for the recovery delay.
        if (recoverySince == 0L) recoverySince = now
        // Until the delay has passed, the old limit stays in force.
        return if (now - recoverySince >= FOREGROUND_RECOVERY_DELAY_MS) target.also {
            lastLimit = it
            app?.let { host -> DuplicateDiagnostics.mark(host, "resources", "capacity.changed", "scanWorkers=$it owners=${demand.owners} interactive=${demand.interactive} cache=${demand.cache} thermal=$thermal lowMemory=$lowMemory") }
        } else lastLimit
    }

    suspend fun <T> scan(owner: String, block: suspend () -> T): T = gate.run(owner, block)
    /**
     * The owner stays registered for the whole session; unregister runs in finally, so it also
     * happens on exceptions and cancellation.
     */
    suspend fun <T> scanSession(owner: String, block: suspend () -> T): T {
        gate.register(owner)
        return try {
            SyncScanPriority.duringScan(block)
        } finally {
            gate.unregister(owner)
        }
    }
    fun <T> cache(block: () -> T): T {
        cacheUsers.incrementAndGet()
        // Decrementing in finally keeps the count balanced when the block throws.
        return try { SharedAppWorkers.cache(block) } finally { cacheUsers.decrementAndGet() }
    }

    /**
     * Each call needs one matching thumbnailFinished, or the cache flag stays set.
     */
    fun thumbnailStarted() {
        thumbnailUsers.incrementAndGet()
    }

    fun thumbnailFinished() {
        thumbnailUsers.decrementAndGet()
    }

    /**
     * owners rises when the block is wrapped, not when it runs, so queued work already counts; the
     * wrapper lowers it once in finally.
     */
    fun primary(block: Runnable): Runnable {
        owners.incrementAndGet()
        return Runnable {
            // Priority is changed only off the main thread; if the looper check throws, the thread
            // is treated as main.
            val onBackground = runCatching { Looper.myLooper() != Looper.getMainLooper() }.getOrDefault(false)
            val previousPriority = if (onBackground) {
                // If the current priority cannot be read, the priority is neither changed nor
                // restored.
                runCatching { Process.getThreadPriority(Process.myTid()) }.getOrNull()
            } else null
            previousPriority?.let { runCatching { Process.setThreadPriority(BackgroundWorkPriority.threadPriority()) } }
            try {
                block.run()
            } finally {
                // Restores the saved priority so the thread carries no changed priority into
                // whatever it runs next.
                previousPriority?.let { runCatching { Process.setThreadPriority(it) } }
                owners.decrementAndGet()
            }
        }
    }

    private fun refreshMemoryPressure(now: Long) {
        // Throttles system queries to one per 2000 ms; the timestamp advances before the app
        // check, so calls before install are throttled too.
        if (now - memoryCheckedAt <= 2_000L) return
        memoryCheckedAt = now
        val host = app ?: return
        val manager = host.getSystemService(ActivityManager::class.java) ?: return
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        lowMemory = info.lowMemory
    }

    /**
     * Unlike scanLimit, demand here carries no owners or userInput, and only thumbnail users set
     * the cache flag.
     */
    fun decoderLimit(players: Int): Int {
        val now = SystemClock.elapsedRealtime()
        refreshMemoryPressure(now)
        val runtime = Runtime.getRuntime()
        return WorkCapacityPolicy.decoderLimit(WorkCapacityPolicy.Demand(
            interactive = viewers.get() > 0 || now < interactiveUntil,
            cache = thumbnailUsers.get() > 0,
            thermal = thermal,
            lowMemory = lowMemory,
            heapFraction = (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory(),
            nativeMb = Debug.getNativeHeapAllocatedSize() / (1024 * 1024),
            cores = runtime.availableProcessors(),
            foreground = visibleActivities.get() > 0,
        ), players)
    }

    fun decoderEvent(players: Int, active: Int) {
        val now = SystemClock.elapsedRealtime()
        val previous = decoderLogAt.get()
        // If another thread moved the timestamp after it was read, the compare-and-set fails and
        // only one caller logs.
        if (now - previous >= 1_000L && decoderLogAt.compareAndSet(previous, now))
            app?.let { DuplicateDiagnostics.mark(it, "resources", "decoder.admission", "players=$players background=$active limit=${decoderLimit(players)} thermal=$thermal nativeMB=${Debug.getNativeHeapAllocatedSize() / (1024 * 1024)}") }
    }

    /**
     * Extra workers may be borrowed only with no viewer open, no recent interaction, and
     * spare thermal and memory headroom.
     */
    fun canBorrowWorkers(): Boolean {
        // Before install, borrowing is allowed without any checks.
        if (app == null) return true
        val now = SystemClock.elapsedRealtime()
        // Viewer and interaction checks come first, so refusal there skips the memory query.
        if (viewers.get() > 0 || now < interactiveUntil) return false
        refreshMemoryPressure(now)
        val runtime = Runtime.getRuntime()
        val heap = (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory()
        val nativeMb = Debug.getNativeHeapAllocatedSize() / (1024 * 1024)
        // E.g. heap at 0.70 or thermal at moderate or above refuses borrowing regardless of the
        // other values.
        return thermal < PowerManager.THERMAL_STATUS_MODERATE &&
            !lowMemory && nativeMb < BorrowNativeCeilingMb && heap < BorrowHeapCeiling
    }

    fun workerEvent(home: String, owner: String, started: Boolean) {
        // Starts and finishes both adjust the per-owner count, but only starts may log.
        val count = workerCounts.computeIfAbsent(owner) { AtomicInteger() }
            .let { if (started) it.incrementAndGet() else it.decrementAndGet() }
        if (!started) return
        val now = SystemClock.elapsedRealtime()
        var loggable = false
        // compute updates the key atomically, so loggable is set only when this call stored now,
        // giving at most one log per owner per second.
        lastWorkerLog.compute(owner) { _, last -> if (last == null || now - last >= 1_000L) now.also { loggable = true } else last }
        if (loggable) app?.let { DuplicateDiagnostics.mark(it, "resources", "worker.assignment", "home=$home owner=$owner borrowed=${home != owner} active=$count") }
    }

    /**
     * Installs the process-wide activity bridge.
     */
    fun install(application: Application) {
        app = application
        // The thermal status API exists from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val power = application.getSystemService(PowerManager::class.java)
            thermal = power.currentThermalStatus
            power.addThermalStatusListener { thermal = it }
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: android.app.Activity, state: android.os.Bundle?) = Unit
            override fun onActivityStarted(activity: android.app.Activity) = Unit
            override fun onActivityResumed(activity: android.app.Activity) {
                visibleActivities.incrementAndGet()
                if (isViewer(activity)) viewers.incrementAndGet()
                // Every resume starts the interaction grace window.
                interaction(); DuplicateScanSession.resumeRecoveredScans()
            }
            override fun onActivityPaused(activity: android.app.Activity) {
                visibleActivities.decrementAndGet()
                // Pause undoes exactly what resume added; isViewer depends only on the class name,
                // so both give the same answer.
                if (isViewer(activity)) viewers.decrementAndGet()
            }
            override fun onActivityStopped(activity: android.app.Activity) = Unit
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) = Unit
            override fun onActivityDestroyed(activity: android.app.Activity) = Unit
            private fun isViewer(activity: android.app.Activity) =
                activity.javaClass.name.let { it.contains(".viewer.") || it.contains(".edit.") || it.contains(".gallery.") }
        })

    }

    /** Keep the convenience pool quiet briefly after user interaction. */
    fun interaction() {
        interactiveUntil = SystemClock.elapsedRealtime() + InteractiveGraceMs
    }
    /** Releases the owner count taken by [primary] when dispatch fails. */
    fun dispatchFailed() {
        // Only for a wrapper from primary that will never run; calling it otherwise lowers owners
        // twice.
        owners.decrementAndGet()
    }
    /** Wraps [delegate] so every dispatched block runs through [primary]. */
    fun prioritized(delegate: CoroutineDispatcher) = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            val job = primary(block)
            try {
                // If the delegate throws, the count taken by primary is released and the failure
                // rethrown.
                delegate.dispatch(context, job)
            } catch (failure: Throwable) {
                dispatchFailed()
                throw failure
            }
        }
    }

    /**
     * Borrowing needs used Java heap below 65 percent of max.
     */
    private const val BorrowHeapCeiling = 0.65
    private const val BorrowNativeCeilingMb = 320L

    private const val InteractiveGraceMs = 1_200L
    private const val FOREGROUND_RECOVERY_DELAY_MS = 3_000L
}
