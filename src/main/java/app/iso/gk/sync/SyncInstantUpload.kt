/*
 * Watches local sync folders that have instant sync enabled and starts sync runs shortly after
 * files in them change. start() schedules check() every three seconds on a single worker thread,
 * which owns the watcher map, the follow-up bookkeeping and the follow-up flag. File observers and
 * the public entry points record changes into `changes`, which is guarded by its own lock because
 * observer callbacks arrive on another thread. Each tick first tries a follow-up run for mappings
 * reported through afterMove(); if none is dispatched, it reconciles the watchers with the current
 * config and starts at most one instant run.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.FileObserver
import android.os.SystemClock
import app.iso.gk.utils.SettingsRestoreGate
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Each run is tagged with the token in `run`, so work queued before stop() or a restart sees a
 * different token and does nothing.
 */
object SyncInstantUpload {
  /**
   * Data-class equality covers revision and options, so a changed offer revision or option set
   * yields a new Source and a new Watch. check() then replaces the watchers and retain() drops
   * pending changes for the old Source.
   */
  private data class Source(
    val peer: String, val id: String, val path: String, val remote: String,
    val revision: String, val options: SyncOptions
  )
  private data class Watch(val source: Source, val directory: File, val relative: String)
  private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  private val changes = SyncInstantChanges<Source>()
  private val followUps = SyncInstantChanges<SyncRunEligibility.Key>()
  private val changedMappings = LinkedHashSet<SyncRunEligibility.Key>()
  /**
   * Holds elapsedRealtime deadlines before which a failed follow-up for that key is not retried.
   */
  private val retryFollowUpAfter = mutableMapOf<SyncRunEligibility.Key, Long>()
  private val watchers = mutableMapOf<Watch, FolderObserver>()
  /**
   * Written by the worker and read on observer threads, so onEvent can treat a deleted directory
   * as a directory even though isDirectory is already false.
   */
  @Volatile private var watchedDirectories: Set<String> = emptySet()
  @Volatile private var run: Any? = null
  private var task: ScheduledFuture<*>? = null
  private var followUpRunning = false

  /**
   * Clearing any retry deadline makes the key eligible again as soon as followUps reports the
   * change as ready.
   */
  fun afterMove(key: SyncRunEligibility.Key) = worker.execute {
    changedMappings += key
    retryFollowUpAfter -= key
    followUps.changed(key, SystemClock.elapsedRealtime())
  }

  fun renamed(context: Context, paths: List<String>) {
    // The `run` check happens on the caller's thread so that nothing is queued while stopped.
    if (paths.isEmpty() || run == null) return
    val app = context.applicationContext
    worker.execute {
      if (!DeviceSync.enabled(app)) return@execute
      val now = SystemClock.elapsedRealtime()
      SyncPeers.views(DeviceSync.config(app)).forEach { cfg ->
        val allowed = SyncRunnableFolders.ids(cfg, checkPaths = true)
        SyncFolders.list(cfg).forEach { folder ->
          if (folder.id in allowed && SyncOptionsJson.effective(cfg, folder).instant &&
            syncLocalEditTouchesFolder(folder.path, paths)
          ) {
            // Received folders get a follow-up run through the mapping key instead of a local
            // watch, because watchSource() returns null for them.
            if (folder.received) afterMove(SyncRunEligibility.Key(SyncPeers.selected(cfg), folder.id))
            else watchSource(cfg, folder)?.let { synchronized(changes) { changes.changed(it, now) } }
          }
        }
      }
    }
  }

  fun metadataChanged(context: Context, paths: Collection<String>) {
    val app = context.applicationContext
    worker.execute {
      if (run == null) return@execute
      if (!DeviceSync.enabled(app)) return@execute
      val now = SystemClock.elapsedRealtime()
      SyncPeers.views(DeviceSync.config(app)).forEach { cfg ->
        if (!SyncCategories.enabled(cfg, "favorites")) return@forEach
        val runnable = SyncRunnableFolders.ids(cfg).toSet()
        SyncFolders.list(cfg).filter { it.id in runnable }.forEach { folder ->
          val source = watchSource(cfg, folder) ?: return@forEach
          // Folders whose tool is favorites or pinned count as changed on any metadata change,
          // whatever the paths.
          if (folder.tool in setOf("favorites", "pinned") ||
            syncLocalEditTouchesFolder(source.path, paths)
          ) synchronized(changes) { changes.changed(source, now) }
        }
      }
    }
  }

  @Synchronized
  fun start(context: Context) {
    if (task != null) return
    val app = context.applicationContext
    val owner = Any()
    run = owner
    // With a fixed delay, a slow check() pushes back the next tick instead of overlapping it. The
    // first tick runs immediately.
    task = worker.scheduleWithFixedDelay({
      if (run != owner) return@scheduleWithFixedDelay
      runCatching { check(app, owner) }.onFailure {
        SyncDiagnostics.event("instant.watch_failed", error = it)
      }
    }, 0L, 3L, TimeUnit.SECONDS)
  }

  @Synchronized
  fun stop() {
    run = null
    task?.cancel(false)
    task = null
    // Teardown is queued on the worker because the watcher map is only touched there.
    worker.execute {
      watchers.values.forEach { it.close() }
      watchers.clear()
      watchedDirectories = emptySet()
      synchronized(changes) { changes.retain(emptySet()) }
    }
  }

  private fun watchSource(cfg: JSONObject, folder: SyncFolders.Folder): Source? {
    val options = SyncOptionsJson.effective(cfg, folder)
    // A missing folderOffers entry or revision yields an empty revision.
    return if (!folder.received && options.instant) Source(
      peer = SyncPeers.selected(cfg), id = folder.id, path = folder.path,
      remote = folder.remoteId,
      revision = cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)?.optString("revision")
        .orEmpty(), options = options
    )
    else null
  }

  private fun check(context: Context, owner: Any) {
    // A dispatched follow-up skips the watch refresh and the instant start for this tick. They run
    // on a later tick.
    if (scheduleFollowUp(context, owner)) return
    val desired = mutableSetOf<Watch>()
    if (DeviceSync.folderAccessAllowed && DeviceSync.enabled(context)) {
      SyncPeers.views(DeviceSync.config(context)).forEach { cfg ->
        val allowed = SyncRunnableFolders.ids(cfg).toSet()
        SyncFolders.list(cfg).forEach { folder ->
          if (folder.id !in allowed) return@forEach
          val source = watchSource(cfg, folder) ?: return@forEach
          visit(source, desired, File(source.path), "")
        }
      }
    }
    watchers.keys.filterNot { it in desired }
      .forEach { watchers.remove(it)?.close() }
    watchedDirectories = desired.mapTo(mutableSetOf()) { it.directory.path }
    desired.forEach { watch ->
      if (watch !in watchers) watchers[watch] = FolderObserver(watch).also { it.startWatching() }
    }
    // Only sources that still have at least one watched directory keep their pending changes.
    val sources = desired.mapTo(mutableSetOf()) { it.source }.toSet()
    val online = SyncPairing.online.value.orEmpty()
    val ready = synchronized(changes) {
      changes.retain(sources)
      if (DeviceSync.isTransferring() || SyncRunQueue.active) null else {
        val now = SystemClock.elapsedRealtime()
        sources.asSequence().mapNotNull { source ->
            val change = if (online[source.peer] == true) changes.ready(source, now) else null
            change?.let { source to it }
            }.firstOrNull()
      }
    } ?: return
    val (source, change) = ready
    // Starting the run is queued as a separate task, so conditions are checked again when it runs.
    worker.execute {
      if (run != owner || SettingsRestoreGate.active.get() || !DeviceSync.folderAccessAllowed ||
        SyncRunQueue.active || DeviceSync.isTransferring() ||
        SyncPairing.online.value.orEmpty()[source.peer] != true
      ) return@execute
      // Only start when the change picked above is still the one that is due.
      val current = synchronized(changes) { changes.ready(source, SystemClock.elapsedRealtime()) }
      // This is an identity check, not equality, so a different Change object also counts as a
      // mismatch.
      if (current !== change) return@execute
      runCatching {
        // The predicate makes the queue reject the run if the folder's current config no longer
        // produces an equal Source.
        SyncRunQueue.startInstant(context, source.peer, source.id) { cfg, folder ->
          watchSource(cfg, folder) == source
        }
        // The change is consumed only after startInstant returns without throwing. On failure it
        // stays pending and is picked again on a later tick.
        synchronized(changes) { changes.consume(source, change) }
      }.onFailure {
        SyncDiagnostics.event("instant.queue_deferred", error = it)
      }
    }
  }

  private fun visit(
    source: Source, result: MutableSet<Watch>,
    directory: File, relative: String
  ) {
    // Skips linked directories, whose canonical path differs from the absolute one.
    if (!directory.isDirectory || directory.canonicalPath != directory.absolutePath) return
    // Recursion stops at excluded directories, so nothing below them is watched either. For
    // example, a root is visited as "", a child "a" as "a", and its child "b" as "a/b".
    if (!SyncInstantChanges.includesDirectory(relative, source.options)) return
    result += Watch(source, directory, relative)
    if (source.options.excludeSubfolders) return
    directory.listFiles().orEmpty().filter { it.isDirectory }.forEach { child ->
      visit(source, result, child, childPath(relative, child.name))
    }
  }

  private fun scheduleFollowUp(context: Context, owner: Any): Boolean {
    if (followUpRunning || changedMappings.isEmpty() || !DeviceSync.enabled(context) ||
      !DeviceSync.folderAccessAllowed || DeviceSync.isTransferring() || SyncRunQueue.active
    ) return false
    val now = SystemClock.elapsedRealtime()
    val online = SyncPairing.online.value.orEmpty()
    val config = DeviceSync.config(context)
    // changedMappings keeps insertion order, so the earliest-added eligible key is tried first.
    val ready = changedMappings.firstNotNullOfOrNull { key ->
      if (online[key.peerId] != true || key.peerId !in SyncPeers.ids(config) ||
        now < (retryFollowUpAfter[key] ?: 0L)) return@firstNotNullOfOrNull null
      val change = followUps.ready(key, now) ?: return@firstNotNullOfOrNull null
      val peerConfig = SyncPeers.view(config, key.peerId)
      val folder = SyncFolders.list(peerConfig)
        .firstOrNull { it.id == key.mappingId } ?: return@firstNotNullOfOrNull null
      // The folder must also pass the runnable check when it is the only candidate.
      if (folder.id in SyncRunnableFolders.ids(peerConfig, listOf(folder.id)))
        Triple(key, change, folder) else null
    } ?: return false
    val (key, change, folder) = ready
    // Only one follow-up runs at a time. The flag is cleared in finishFollowUp on the worker.
    followUpRunning = true
    worker.execute {
      if (run != owner || DeviceSync.isTransferring() || SyncRunQueue.active || !DeviceSync.enabled(context)) {
        finishFollowUp(key, change, context, false)
        return@execute
      }
      runCatching {
        if (folder.received) {
          DeviceSync.requestRemoteRun(
            context, key.peerId, listOf(folder.runRequestTarget())
          ) { finishFollowUp(key, change, context, it == null) }
        } else SyncRunQueue.start(context, key.peerId, listOf(key.mappingId)) { finishFollowUp(key, change, context, it) }
      }.onFailure {
        SyncDiagnostics.event("instant.follow_up_deferred", error = it)
        finishFollowUp(key, change, context, false)
      }
    }
    return true
  }

  /**
   * Runs on the worker because completion callbacks may come from other threads.
   */
  private fun finishFollowUp(
    key: SyncRunEligibility.Key, change: SyncInstantChanges.Change,
    context: Context, success: Boolean
  ) = worker.execute {
    followUpRunning = false
    if (success) {
      // The key leaves changedMappings only when consume() returns true. Otherwise it stays, so a
      // later change for the mapping gets its own follow-up.
      if (followUps.consume(key, change)) changedMappings -= key
      retryFollowUpAfter -= key
    } else {
      // For example, if SyncRetry.delay returns 30000 at time 100000, the key is skipped until
      // elapsedRealtime reaches 130000.
      retryFollowUpAfter[key] = SystemClock.elapsedRealtime() + SyncRetry.delay(context)
    }
  }

  private fun childPath(parent: String, name: String): String =
    if (parent.isEmpty()) name else "$parent/$name"

  private class FolderObserver(private val watch: Watch) : FileObserver(
    watch.directory.path,
    FileObserver.CREATE or FileObserver.CLOSE_WRITE or FileObserver.DELETE or
      FileObserver.MOVED_FROM or FileObserver.MOVED_TO
  ) {
    @Volatile private var alive = true
    fun close() { alive = false; stopWatching() }
    override fun onEvent(event: Int, path: String?) {
      if (!alive || path == null) return
      val relative = childPath(watch.relative, path)
      // Events are dropped unless SyncDirectoryBatches.direct accepts the relative path against
      // the watch's own directory.
      if (!SyncDirectoryBatches.direct(relative, watch.relative)) return
      val child = File(watch.directory, path)
      // Events other than a finished write on a path that is a directory, or was watched as one,
      // go through the directory filter. All other events use the file filter.
      val accepted = if ((event and FileObserver.CLOSE_WRITE) == 0 &&
        (watchedDirectories.contains(child.path) || child.isDirectory)
      ) SyncInstantChanges.includesDirectory(relative, watch.source.options)
      else SyncInstantChanges.includesFile(relative, watch.source.options)
      if (!accepted) return
      // `alive` is checked again under the lock, so an event that races close() records nothing
      // once the lock is held after close.
      synchronized(changes) { if (alive) changes.changed(watch.source, SystemClock.elapsedRealtime()) }
    }
  }
}
