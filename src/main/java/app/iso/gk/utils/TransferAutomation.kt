/*
 * Queues folders that received a copy or move and feeds them, one at a time, into a duplicate scan
 * when the matching automation setting is on. completed() appends destination paths to a JSON list
 * in the "Settings" preferences. wake() then starts a single drain coroutine on the main thread
 * that reads the head of that list. It drops the head if it is not allowed or is no longer a
 * directory, and otherwise retries it every second until DuplicateScanSession.startFolders accepts
 * it. install() must run first, since wake() does nothing while app is null.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject

object TransferAutomation {
    private const val ENABLED = "AutomationScanAfterTransfer"
    private const val PENDING = "AutomationPendingTransfers"
    private const val LEGACY_PENDING = "AutomationPendingFolders"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var app: Application? = null
    private var drain: Job? = null
    // Bumped on every setting change so a queued scan decision made before it is re-evaluated.
    private var revision = 0L

    data class Request(val path: String, val copy: Boolean?)

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    /**
     * JSON entries may be plain strings or objects with a path and an optional copy flag, and
     * strings become Requests with copy null; entries from the older string set are appended after
     * them, also with copy null.
     */
    fun pending(c: Context): List<Request> {
        val array = JSONArray(prefs(c).getString(PENDING, "[]"))
        val saved = (0 until array.length()).map { index ->
            val item = array.optJSONObject(index)
            if (item == null) Request(array.getString(index), null) else Request(
                item.getString("path"),
                if (item.has("copy")) item.getBoolean("copy") else null
            )
        }
        val legacy = prefs(c).getStringSet(LEGACY_PENDING, emptySet()).orEmpty()
            .map { Request(it, null) }
        return saved + legacy
    }
    /**
     * Rewrites the whole queue and removes the legacy set, so legacy entries merged in by
     * pending() survive only inside the JSON list.
     */
    fun save(c: Context, requests: List<Request>) = prefs(c).edit().putString(
        PENDING,
        JSONArray(requests.map { request -> JSONObject().put("path", request.path)
            .apply { request.copy?.let { put("copy", it) } } }).toString()
    ).remove(LEGACY_PENDING).apply()
    /**
     * A per-kind setting that was never written falls back to the shared ENABLED flag, which
     * defaults to false.
     */
    fun enabled(c: Context, copy: Boolean) = prefs(c).getBoolean(
        if (copy) "AutomationScanAfterCopy" else "AutomationScanAfterMove",
        prefs(c).getBoolean(ENABLED, false)
    )
    fun enabled(c: Context) = enabled(c, false) || enabled(c, true)
    fun allowed(c: Context, request: Request) = TransferAutomationPolicy.allows(
        request.copy,
        enabled(c, false),
        enabled(c, true)
    )

    fun setEnabled(c: Context, copy: Boolean, value: Boolean) {
        prefs(c).edit().putBoolean(
            if (copy) "AutomationScanAfterCopy" else "AutomationScanAfterMove",
            value
        ).apply()
        // Bumping the counter makes a drain step that is waiting on its directory check reread the
        // queue, because the filter below may have just removed its head.
        revision++
        save(c, pending(c).filter { allowed(c, it) })
        if (!enabled(c)) {
            drain?.cancel()
            drain = null
        } else wake()
    }

    fun install(application: Application) {
        if (app != null) return
        app = application
        AutoOrganizeActivity.changes.observeForever {
            DuplicateScanSession.transfersChanged()
        }
        wake()
    }

    fun completed(
        application: Application,
        destinations: Collection<String>,
        copy: Boolean
    ) {
        if (!enabled(application, copy) || !DuplicateScanSession.enabled(application)) return
        val paths = TransferAutomationPolicy.destinations(destinations)
        if (paths.isEmpty()) return
        // The settings are checked again here because they may change before the coroutine runs.
        scope.launch {
            if (!enabled(application, copy) || !DuplicateScanSession.enabled(application)) return@launch
            save(application, pending(application) + paths.map { Request(it, copy) })
            wake()
        }
    }

    fun scanningChanged() = wake()

    private fun wake() {
        val application = app ?: return
        if (drain?.isActive == true) return
        drain = scope.launch {
            // With Main.immediate the body could start running inside launch, so yielding first
            // lets launch return and drain be assigned.
            yield()
            while (enabled(application) && DuplicateScanSession.enabled(application)) {
                val request = pending(application).firstOrNull() ?: break
                if (!allowed(application, request)) {
                    save(application, pending(application).drop(1))
                    continue
                }
                val path = request.path
                // While a settings restore is active, the head is retried each second without
                // being removed.
                if (SettingsRestoreGate.active.get()) { delay(1000); continue }
                val revision = revision
                val exists = withContext(Dispatchers.IO) { File(path).isDirectory }
                // If a setting changed during the IO check, the head may have been pruned, so the
                // loop starts over with the current queue.
                if (revision != this@TransferAutomation.revision) continue
                if (!enabled(application)) break
                if (!exists) {
                    // A folder that no longer exists is dropped; otherwise the head is removed
                    // only once startFolders returns true, and is retried after a second if it
                    // does not.
                    save(application, pending(application).drop(1))
                } else if (DuplicateScanSession.startFolders(
                        application,
                        // The banner then offers the exact folder instead, or another top folder.
                        listOf(Uri.fromFile(File(AutomationScanScope.topLevel(path) ?: path))),
                        DuplicateScanOptions(
                            includeSmartDuplicates = true
                        ),
                        afterTransfer = true,
                        onQueued = {
                            DuplicateScanCompletion.automation(
                                application,
                                it,
                                path
                            )
                        }
                    )
                ) save(application, pending(application).drop(1))
                else delay(1000)
            }
        }
    }
}
