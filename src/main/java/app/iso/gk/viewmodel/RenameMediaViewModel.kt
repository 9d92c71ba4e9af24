/*
 * Renames a user's selected media items one at a time inside a coroutine, and pauses when a rename
 * needs write consent. start stores the items, base name and a RenameBatchState, then
 * continueBatch loops over the items while the state is not done and no cancel was requested.
 * After each committed rename it rebases visibility aliases, notifies instant upload, remaps pins,
 * covers, favorites and visibility, clears the media cache and reconciles the library. A consent
 * outcome posts an IntentSender and ends the coroutine; permissionResult restarts the loop, and
 * cancel stops it. finishBatch publishes the summary, and a non-null summary blocks any further
 * continuation.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.IntentSender
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.sync.SyncInstantUpload
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.FileVisibilityAliases
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.RenameBatchState
import app.iso.gk.utils.RenameOutcome
import app.iso.gk.utils.RenamePolicy
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.remapVisibilityAfterMutation
import app.iso.gk.utils.renameMediaItem
import java.io.File
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the user-visible sequence for one explicit rename request.
 *
 * Permission waits are represented as a [RenameOutcome] and resumed only
 * after the UI reports the consent result.
 */
@HiltViewModel
class RenameMediaViewModel @Inject constructor(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {
    /** Write consent request to launch from the lifecycle host. */
    val consent = MutableLiveData<SingleEvent<IntentSender>>()
    /** Final user-visible batch summary, null while work is running. */
    val summary = MutableLiveData<String?>()
    /** Current progress text. */
    val progress = MutableLiveData<String>()

    /**
     * Set by the first accepted start call, so every later start call returns without doing
     * anything.
     */
    var initialized = false
        private set
    /**
     * Checked by the loop condition before each item, so a cancel during a running rename takes
     * effect before the next item.
     */
    private var cancelled = false
    private var job: Job? = null
    private var items: List<MediaItemObj> = emptyList()
    private var base = ""
    private var state = RenameBatchState(0)
    /**
     * True only between posting a consent request and the matching permissionResult call; any
     * other permissionResult call is ignored.
     */
    private var waitingForConsent = false
    /**
     * Counts items whose metadata remapping threw; those renames still count as successes.
     */
    private var warnings = 0
    private var fullFileName = false
    /** Result of a successful single-item rename. */
    var renamedSingle: MediaItemObj? = null
        private set

    /** Starts a batch once for [selected] using [name] as the exact or base name. */
    fun start(selected: List<MediaItemObj>, name: String, fullFileName: Boolean = false) {
        if (!BackupReadOnly.allow(getApplication<Application>()) || initialized) return
        initialized = true
        this.items = selected.toList()
        base = name
        // The full-name mode is kept only for a single item; with three selected items it becomes
        // false even when requested.
        this.fullFileName = fullFileName && this.items.size == 1
        state = RenameBatchState(this.items.size)
        continueBatch()
    }

    /** Stops the batch before its next item, or finishes it at once when no work is running. */
    fun cancel() {
        cancelled = true
        // While the coroutine is active, the loop itself finishes the batch at its next check.
        // When nothing is running, for example during a consent wait, the summary is built here.
        if (job?.isActive != true) finishBatch()
    }

    /** Receives the UI consent result and either continues or applies denial. */
    fun permissionResult(granted: Boolean) {
        // A result that arrives after the summary is set, such as after a cancel during the
        // consent wait, is ignored.
        if (!waitingForConsent || summary.value != null) return
        waitingForConsent = false
        // Denial is recorded in the state before continuing, so the loop carries on from the
        // state's current index.
        if (!granted) state.failure(permissionDenied = true)
        continueBatch()
    }

    private fun continueBatch() {
        // This guard keeps a second loop from starting while one is running or after the batch has
        // finished.
        if (job?.isActive == true || summary.value != null) return
        job = viewModelScope.launch {
            val context = getApplication<Application>()
            while (!state.done && !cancelled) {
                val item = items[state.index]
                // A single item gets the base name unchanged. Several items get
                // RenamePolicy.numbered(base, index) for indices 0, 1, 2 and so on.
                val target = if (items.size == 1) base else RenamePolicy.numbered(base, state.index)
                // Index 0 of a total of 3 shows as "1 of 3".
                progress.value = "Renaming ${state.index + 1} of ${state.total}…"
                when (val outcome = withContext(Dispatchers.IO) { renameMediaItem(context, item, target, fullFileName) }) {
                    is RenameOutcome.Renamed -> {
                        if (items.size == 1) renamedSingle = outcome.item
                        // Old and new file paths of the renamed item.
                        val oldIn = item.folderPath?.let { File(it, item.nameRaw ?: "").path }
                        val newIn = outcome.item.folderPath?.let { File(it, outcome.item.nameRaw ?: "").path }
                        if (oldIn != null && newIn != null) {
                            FileVisibilityAliases.rebase(context, oldIn, newIn, item.id, outcome.item.id)
                        }
                        SyncInstantUpload.renamed(
                            context,
                            listOfNotNull(oldIn, newIn)
                        )
                        // Success is recorded before remapping, so a remap failure cannot turn a
                        // committed rename into a failure.
                        state.success()
                        // Metadata remapping failures are counted as warnings
                        // instead of failing the committed rename.
                        withContext(Dispatchers.IO) {
                            try {
                                // PinStore remapping runs under the shared media lock. A
                                // cancellation exception is rethrown so that coroutine
                                // cancellation still propagates.
                                FavoritePinPolicy.mediaLock.withLock { PinStore.remapMedia(context, item, outcome.item) }
                                MusicCoverStore.renamed(context, item.uri.toString(), outcome.item.uri.toString())
                                favorites.updateRenamedFavorite(item.id, outcome.item)
                                remapVisibilityAfterMutation(context, item.id, outcome.item.id)
                            } catch (e: CancellationException) { throw e } catch (_: Exception) { warnings++ }
                            // The cache is cleared whether or not the remapping threw.
                            MediaItemsCache.clear(context)
                        }
                        (context as App).libraryViewModel.reconcileMediaChanges(listOf(item, outcome.item))
                    }
                    is RenameOutcome.Consent -> {
                        // A cancel during the rename ends the batch instead of prompting.
                        if (cancelled) {
                            finishBatch()
                            return@launch
                        }
                        // When the state refuses another permission request, the item is counted
                        // as access denied instead.
                        if (state.requestPermission()) {
                            waitingForConsent = true
                            consent.postValue(SingleEvent(outcome.sender))
                            // Returning skips finishBatch, so the summary stays null until
                            // permissionResult or cancel moves the batch on.
                            return@launch
                        }
                        state.failure(permissionDenied = true)
                    }
                    is RenameOutcome.Failed -> state.failure()
                }
            }
            finishBatch()
        }
    }

    private fun finishBatch() {
        val message = buildString {
            append("Renamed ${state.renamed} of ${state.total}.")
            if (state.denied > 0) append(" Access denied: ${state.denied}.")
            if (state.failed > 0) append(" Failed: ${state.failed} (check file access or duplicate names).")
            // With a total of 5 and index 2, the summary reads "3 not attempted".
            if (cancelled && !state.done) append(" Canceled; ${state.total - state.index} not attempted.")
            if (warnings > 0) append(" Favorite metadata needs refreshing for $warnings items.")
        }
        summary.value = message
        // Later continueBatch calls return at once because the summary is now set.
        items = emptyList()
    }
}
