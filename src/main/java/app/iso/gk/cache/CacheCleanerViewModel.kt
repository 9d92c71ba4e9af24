/*
 * Holds the cache-cleaner screen's app list and selection in a StateFlow that the UI reads through
 * state. refresh launches a scan in viewModelScope, filters the gathered apps and replaces the
 * state. toggle and all change only the selected set, and message overwrites the status text.
 * refresh, toggle and all return at once while CacheRun reports a running clean, so the list and
 * selection stay fixed during a run.
 */
package app.iso.gk.cache

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class CacheCleanerViewModel(app: Application) : AndroidViewModel(app) {

    private val mutable = MutableStateFlow(CacheInventoryState())
    val state: StateFlow<CacheInventoryState> = mutable.asStateFlow()
    /**
     * The scan in flight. A new refresh cancels it, so only the latest scan writes state.
     */
    private var job: Job? = null
    /**
     * False until the first scan succeeds. That scan selects every listed app; later scans keep
     * only earlier picks that are still listed.
     */
    private var initialized = false

    fun refresh() {
        if (CacheRun.state.value.running) return
        job?.cancel()
        mutable.value = mutable.value.copy(
            scanning = true, message = "Gathering app caches…",
        )
        job = viewModelScope.launch {
            try {
                val apps = CacheInventory.gather(getApplication())
                // Apps with unknown size are only kept when sizes cannot be read.
                val usageReadable = CacheInventory.usageAllowed(getApplication()) &&
                    !CachePermissions.manualOnly(getApplication())
                // A known size of zero is always dropped. For example, bytes = 0 goes and bytes =
                // 4096 stays, whatever usageReadable is.
                val available = apps.filter {
                    (it.bytes
                        ?: if (usageReadable) {
                            0L
                        } else {
                            1L
                        }) > 0L
                }
                val packages = available.map { it.packageName }.toSet()
                // Example: earlier picks are {a, b} and the new scan lists {b, c}. The selection
                // becomes {b}, and c starts unselected.
                val selected = if (initialized) {
                    mutable.value.selected.intersect(packages)
                } else {
                    packages
                }
                initialized = true
                // A new state object replaces the old one, so the gathering message set above is
                // not carried over.
                mutable.value = CacheInventoryState(
                    scanning = false,
                    apps = available,
                    selected = selected,
                )
            } catch (e: CancellationException) {
                // Rethrown so a job cancelled by a newer refresh does not set scanning to false or
                // show the error over the newer run.
                throw e
            } catch (e: Exception) {
                // Keeps the previous app list and selection; it only ends the scan and shows the
                // error.
                mutable.value = mutable.value.copy(
                    scanning = false,
                    message = "Could not read app caches. Check Usage access " +
                        "and try Refresh.",
                )
            }
        }
    }

    fun toggle(pkg: String) {
        if (CacheRun.state.value.running) return
        val current = mutable.value.selected
        // Flips whether pkg is in the selection: it is removed if present and added if not.
        mutable.value = mutable.value.copy(
            selected = if (current.contains(pkg)) current - pkg else current + pkg,
        )
    }

    fun all(on: Boolean) {
        if (CacheRun.state.value.running) return
        val selected = if (!on) {
            emptySet()
        } else {
            // Uses the same size rule as refresh on the current list, but reads the permission
            // checks again now instead of reusing the scan's result.
            mutable.value.apps.filter {
                (it.bytes ?: if (
                    CacheInventory.usageAllowed(getApplication()) &&
                    !CachePermissions.manualOnly(getApplication())
                ) {
                    0L
                } else {
                    1L
                }) > 0L
            }.map { it.packageName }.toSet()
        }
        mutable.value = mutable.value.copy(selected = selected)
    }

    /**
     * Sets only the status text. Unlike the other actions, it also works while a run is going.
     */
    fun message(value: String) {
        mutable.value = mutable.value.copy(message = value)
    }
}
