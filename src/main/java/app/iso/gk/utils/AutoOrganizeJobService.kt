/*
 * Runs the automatic organizer as a background job. When the release capability allows it, it
 * launches two organizer ticks four seconds apart on a main-thread coroutine scope. It then
 * records the run time and the second tick's moved count in the "auto_organize" preferences. The
 * held job and scope let onStopJob and onDestroy cancel work still in flight.
 */
package app.iso.gk.utils

import android.app.job.JobParameters
import android.app.job.JobService
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.viewmodel.MoveMediaViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Persisted periodic job that runs the automatic organizer.
 */
@AndroidEntryPoint(JobService::class)
class AutoOrganizeJobService : Hilt_AutoOrganizeJobService() {
    @Inject lateinit var favorites: FavoritesRepository
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        if (!ReleaseCapabilities.automaticOrganizerAllowed) {
            // A release without this capability must not keep a periodic job alive.
            AutoOrganizeSchedule.sync(this)
            // Returning false tells the system no work continues, so jobFinished is not needed on
            // this path.
            return false
        }
        val model = MoveMediaViewModel(application, favorites)
        job = scope.launch {
            try {
                val runner = AutoOrganizeRunner(applicationContext, model)
                runner.tick()
                delay(4_000)
                val moved = runner.tick()
                applicationContext.getSharedPreferences("auto_organize", MODE_PRIVATE).edit()
                    .putLong("last_background_run", System.currentTimeMillis())
                    .putInt("last_background_moved", moved)
                    .apply()
                // Passing false reports success without asking for a retry; the periodic schedule
                // stays as it is.
                jobFinished(params, false)
            } catch (e: CancellationException) {
                // Rethrown so a cancel from onStopJob or onDestroy ends the coroutine without
                // reaching the generic handler below, which would report the run for retry.
                throw e
            } catch (_: Exception) {
                jobFinished(params, true)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        // Returning true asks the system to reschedule the interrupted run.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
