package app.iso.gk.ui

import android.util.Log
import app.iso.gk.utils.AutoOrganizeRunner
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.LibraryDebugLog
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

// Runs auto-organize passes while the activity is open. A pass is skipped while a move is in
// progress; the first wait is 4 s, later ones 8 s.
internal suspend fun MainActivity.runForegroundAutoOrganize(runner: AutoOrganizeRunner) {
    val startContext = applicationContext
    LibraryDebugLog.mark(
        startContext,
        "auto.foreground.start",
        "enabledRules=${AutoOrganizeStore.rules(startContext).count { it.enabled }}"
    )
    var interval = 4000L
    while (true) {
        try {
            // A null move mode counts as not moving, so the pass still runs.
            if (moveMediaViewModel.moveMode.value != true) {
                runner.tick()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine ends the loop; the generic catch below would
            // otherwise swallow it and keep polling.
            throw e
        } catch (e: Exception) {
            Log.e("AutoOrganize", "Foreground check failed; retrying", e)
            for (rule in AutoOrganizeStore.rules(applicationContext).filter { it.enabled }) {
                AutoOrganizeStore.status(
                    applicationContext, rule.id,
                    "Check failed; retrying while the app is open."
                )
            }
        }
        delay(interval)
        // Only the first wait is 4 s; every later wait is 8 s.
        interval = 8000L
    }
}
