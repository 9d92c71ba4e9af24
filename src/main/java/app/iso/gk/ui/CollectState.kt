/*
 * Renders each combined model and CacheRun state, then starts a pending run once nothing is
 * running or scanning.
 */
package app.iso.gk.ui

import app.iso.gk.cache.CacheRun
import kotlinx.coroutines.flow.combine

internal suspend fun CacheCleanerActivity.collectState() {
    combine(model.state, CacheRun.state) { s, run -> s to run }.collect { (s, run) ->
        render(s, run)
        if (!run.running && !s.scanning && pendingRun && !requesting) attemptRun()
    }
}
