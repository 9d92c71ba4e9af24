package app.iso.gk.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.screens.NotebookOverviewLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The notebook of the active profile: notes, or to-do lists with the extra "todo". Search filters
 * the list, a tap opens NoteEditorActivity, and a reminder notification (extras reminderProfile,
 * reminderNote) opens its note directly.
 */
class NotesActivity : ThemedActivity() {
    private val repo by lazy { NotesRepository.get(this) }
    private val todo by lazy { intent.getBooleanExtra("todo", false) }
    private val kind get() = if (todo) "todo" else "note"
    private val profile by lazy { GalleryProfiles.active(this) }
    private val search by lazy { SharedNotebookSearch(this, if (todo) "Search lists" else "Search notes", "") { reload() } }
    private val status by lazy { SharedNotebookMessage(this) }
    private val owner by lazy { SharedNotebookMessage(this, profile.name, true) }
    private val list by lazy {
        SharedNotebookList(this, todo, ::open) { ids -> lifecycleScope.launch { runCatching { repo.reorderLists(profile.id, ids) } } }
    }
    private var loading: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!ProfileSecurity.authorized(this, profile.id)) return finish()
        val title = if (todo) "To-do lists" else "Notes"
        setContent {
            NotebookOverviewLayout(
                header = { SharedToolPageHeader(this, title, ::finish) { ToolSyncUi.show(this, kind) } },
                profile = { owner.RenderContent() },
                search = { search.RenderContent() },
                status = { status.RenderContent() },
                rows = { list.RenderContent(it) },
                create = {
                    Button(::create, Modifier.fillMaxWidth().padding(16.dp)) { Text(if (todo) "New list" else "New note") }
                },
                modifier = sharedPageBackground(this),
            )
        }
        if (savedInstanceState == null) openReminder(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openReminder(intent)
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun openReminder(intent: Intent) {
        val note = intent.getStringExtra("reminderNote") ?: return
        // Only the profile the reminder belongs to may open its note.
        if (intent.getStringExtra("reminderProfile") == profile.id) open(note)
    }

    private fun reload() {
        loading?.cancel()
        loading = lifecycleScope.launch {
            runCatching { repo.list(profile.id, search.query, kind) }
                .onSuccess {
                    list.submitList(it)
                    // Reordering only makes sense for the whole, unfiltered set of lists.
                    list.enableReorder(todo && search.query.isBlank())
                    status.text = ""
                }
                .onFailure { status.text = "Could not load ${if (todo) "lists" else "notes"}" }
        }
    }

    private fun create() {
        lifecycleScope.launch {
            runCatching { repo.create(profile.id, kind) }
                .onSuccess { open(it.id) }
                .onFailure { status.text = it.message ?: "Could not create" }
        }
    }

    private fun open(id: String) {
        startActivity(Intent(this, NoteEditorActivity::class.java).putExtra("profile", profile.id).putExtra("note", id))
    }
}
