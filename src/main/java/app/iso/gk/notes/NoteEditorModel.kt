/*
 * Keeps one note open for editing, writes its changes through NotesRepository and exposes progress
 * as a StateFlow of State. load fetches the note once per profile and id pair. edit updates the
 * in-memory copy, marks it dirty and schedules a save that replaces any earlier pending one. A
 * revision counter stops a slow save from overwriting the status of a newer edit, and the deleted
 * flag blocks edits and saves after a delete.
 */
package app.iso.gk.notes

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max

class NoteEditorModel(app: Application) : AndroidViewModel(app) {
    data class State(
        val note: Note? = null,
        val loading: Boolean = true,
        val message: String = "Loading…",
        val dirty: Boolean = false,
    )

    private val repo = NotesRepository.get(app)
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    /**
     * Set before the fetch starts, so repeated calls for the same pair are ignored, even after a
     * failed load.
     */
    private var loadedKey: Pair<String, String>? = null
    private var debounce: Job? = null
    private var revision = 0L
    private var deleted = false

    fun load(profile: String, id: String) {
        val key = profile to id
        if (loadedKey == key) return
        loadedKey = key
        viewModelScope.launch {
            runCatching { repo.get(profile, id) }
                .onSuccess { mutable.value = State(note = it, loading = false, message = if (it == null) "This note is no longer available" else "Saved") }
                .onFailure { mutable.value = State(loading = false, message = "Could not open note. Go back and try again.") }
        }
    }

    fun edit(title: String, body: String) {
        val current = mutable.value.note ?: return
        if (deleted) return
        if (current.title == title && current.body == body) return
        revision++
        val next = current.copy(title = title, body = body, updated = max(System.currentTimeMillis(), current.updated + 1))
        mutable.value = State(note = next, loading = false, message = "Saving…", dirty = true)
        // Rapid edits restart the 350 ms wait, so only the last change in a burst triggers a save.
        debounce?.cancel()
        debounce = viewModelScope.launch {
            delay(350)
            saveAndObserve()
        }
    }

    private suspend fun saveAndObserve() {
        val id = revision
        val saved = flush().await()
        // If revision moved during the save, a newer edit's save will report instead, and this
        // stale result must not clear dirty.
        if (id == revision && !deleted) {
            mutable.value = mutable.value.copy(
                message = if (saved.isSuccess) "Saved" else "Could not save. Your changes are still open.",
                dirty = saved.isFailure,
            )
        }
    }

    fun flush(): CompletableDeferred<Result<Unit>> {
        val pending = mutable.value.note
        // When there is nothing to write, an already completed success is returned, so callers can
        // always await.
        return if (deleted || pending == null || !mutable.value.dirty) {
            CompletableDeferred<Result<Unit>>().apply { complete(Result.success(Unit)) }
        } else repo.save(pending)
    }

    suspend fun finishSaving(): Result<Unit> {
        debounce?.cancel()
        val id = revision
        val saved = flush().await()
        if (id == revision) {
            mutable.value = mutable.value.copy(
                message = if (saved.isSuccess) "Saved" else "Could not save",
                dirty = saved.isFailure,
            )
        }
        return saved
    }

    suspend fun delete(): Result<Unit> {
        debounce?.cancel()
        // Set first, so edits and flushes are blocked while the repository call runs; it is reset
        // if deleting fails.
        deleted = true
        val note = mutable.value.note ?: return Result.success(Unit)
        return runCatching { repo.delete(note.profile, note.id) }.onFailure {
            deleted = false
            mutable.value = mutable.value.copy(message = "Could not delete note")
        }
    }

    override fun onCleared() {
        debounce?.cancel()
        // The save is started but not awaited.
        flush()
        super.onCleared()
    }
}
