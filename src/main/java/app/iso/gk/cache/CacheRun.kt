/*
 * Keeps the latest cache run snapshot in one state flow that callers observe; publish replaces it
 * whole, and stop asks any connected cleaner service to halt its queue.
 */
package app.iso.gk.cache

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CacheRun {
    private val mutable = MutableStateFlow(CacheRunState())
    val state: StateFlow<CacheRunState> = mutable.asStateFlow()

    internal fun publish(state: CacheRunState) {
        mutable.value = state
    }

    fun stop() {
        // Does nothing when connected or the value it holds is null.
        CacheCleanerService.connected?.get()?.stopQueue("Stopped by you")
    }
}
