package app.iso.gk.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.notes.NoteAttachmentActions
import app.iso.gk.notes.NoteEditorModel
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.SharedAttachmentStrip
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.screens.NoteEditorLayout
import kotlinx.coroutines.launch

/**
 * Edits one note or to-do list (extras "profile" and "note"). Text autosaves through
 * NoteEditorModel; attachments, voice clips, links and a reminder go to the notes repository.
 */
class NoteEditorActivity : ThemedActivity() {
    internal val model: NoteEditorModel by viewModels()
    internal val repo by lazy { NotesRepository.get(this) }
    internal var profileId = ""
    internal var noteId = ""
    internal var todo = false
    internal var leaving = false
    internal var rendering = false
    internal var attachmentTarget: String? = null
    internal val titleInput by lazy { SharedNoteTitle(this, "Title") }
    internal val bodyInput by lazy { SharedNoteBody(this, "Note") }
    internal val status by lazy { SharedNotebookMessage(this) }
    internal val links by lazy { SharedNoteLinks(this) }
    internal var listHeading: SharedTodoEditorHeader? = null
    internal var checklist: TodoChecklistView? = null
    private val attachments by lazy { SharedAttachmentStrip(this) }
    private val header by lazy {
        SharedNoteEditorHeader(this, ::finish, { launchPicker(null, 0, false) }, { recordAttachment(null) },
            { leaving = true; lifecycleScope.launch { deleteNote() } }, { ToolSyncUi.show(this, "note") }, ::addLink)
    }
    private var pendingReminder = 0L
    private var editing = false
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            checklist?.onNotificationPermissionResult()
            requestReminder(pendingReminder)
        } else checklist?.notificationDenied() ?: run { status.text = "Allow notifications to receive reminders" }
    }
    private val systemFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val target = attachmentTarget
        if (uris.isNotEmpty() && target != null) lifecycleScope.launch {
            uris.forEach { runCatching { contentResolver.takePersistableUriPermission(it, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
            PickedFilesAttacher(null, Bundle(), uris, this@NoteEditorActivity, target).run()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileId = intent.getStringExtra("profile") ?: GalleryProfiles.active(this).id
        noteId = intent.getStringExtra("note").orEmpty()
        if (noteId.isBlank() || !ProfileSecurity.authorized(this, profileId)) return finish()
        supportFragmentManager.setFragmentResultListener(EditorMediaPicker.NOTES_RESULT, this) { _, result ->
            val uris = androidx.core.os.BundleCompat.getParcelableArrayList(result, "uris", Uri::class.java).orEmpty()
            val target = attachmentTarget ?: return@setFragmentResultListener
            lifecycleScope.launch { PickedFilesAttacher(result.getString("albumPath"), result, uris, this@NoteEditorActivity, target).run() }
        }
        lifecycleScope.launch {
            val note = runCatching { repo.get(profileId, noteId) }.getOrNull() ?: return@launch finish()
            todo = note.kind == "todo"
            ToolSyncData.editing(profileId, noteId, true)
            editing = true
            if (todo) {
                listHeading = SharedTodoEditorHeader(this@NoteEditorActivity, GalleryProfiles.active(this@NoteEditorActivity).name, ::finish) {
                    showSharedNameDialog(this@NoteEditorActivity, "Rename list", titleInput.text) { name -> titleInput.setText(name); model.edit(name, bodyInput.text) }
                }
                checklist = TodoChecklistView(this@NoteEditorActivity, profileId, noteId, ReminderRequester(this@NoteEditorActivity), savedInstanceState)
                checklist?.refresh()
            }
            titleInput.onValue = { if (!rendering) model.edit(it, bodyInput.text) }
            bodyInput.onValue = { if (!rendering) model.edit(titleInput.text, it) }
            attachments.onOpen = { NoteAttachmentActions.open(this@NoteEditorActivity, it, attachments.currentList) }
            attachments.onRemove = { lifecycleScope.launch { removeAttachment(it) } }
            setContent { Screen() }
            model.load(profileId, noteId)
            refreshAttachments()
            repeatOnLifecycle(Lifecycle.State.CREATED) { StateCollector(this@NoteEditorActivity).run() }
        }
    }

    @Composable
    private fun Screen() {
        val list = checklist
        if (list == null) NoteEditorLayout(
            header = { header.RenderContent() },
            title = { titleInput.RenderContent() },
            status = { status.RenderContent() },
            attachments = { if (attachments.currentList.isNotEmpty()) Box(Modifier.fillMaxWidth().height(80.dp)) { attachments.RenderContent() } },
            body = { Box(it) { bodyInput.RenderContent() } },
            links = { links.RenderContent() },
            modifier = sharedPageBackground(this),
        ) else Column(sharedPageBackground(this).fillMaxSize()) {
            listHeading?.RenderContent()
            list.RenderComposer()
            list.RenderContent(Modifier.weight(1f), 0.dp)
            SharedTodoActionBar(this@NoteEditorActivity, { ToolSyncUi.show(this@NoteEditorActivity, "todo") }, list::focusNewTask,
                { launchPicker(null, 0, false) }, { recordAttachment(null) }, ::addLink) { pickReminderTime(this@NoteEditorActivity, ::requestReminder) }
        }
    }

    fun setDeleteEnabled(value: Boolean) = header.enableDelete(value)

    suspend fun refreshAttachments() {
        runCatching { repo.attachments(profileId, noteId) }.onSuccess { attachments.submitList(it) }
    }

    /** Opens the gallery picker for the note, or for a task's attachment note. */
    private fun launchPicker(task: String?, mediaType: Int, libraryMode: Boolean) {
        lifecycleScope.launch { chooseAttachments(task, mediaType, libraryMode) }
    }

    fun chooseSystemAttachments(task: String) {
        lifecycleScope.launch {
            runCatching { repo.taskAttachmentNote(profileId, noteId, task) }
                .onSuccess { attachmentTarget = it; systemFiles.launch(arrayOf("*/*")) }
                .onFailure { status.text = "Could not open attachments for this task" }
        }
    }

    fun recordAttachment(task: String?) {
        lifecycleScope.launch { AttachmentRecorder(task, this@NoteEditorActivity).run() }
    }

    private fun addLink() = NoteLinks.add(this) { url ->
        if (todo) checklist?.let { lifecycleScope.launch { repo.addTask(profileId, noteId, url); it.refresh() } }
        else bodyInput.append(if (bodyInput.text.isBlank()) url else "\n$url")
    }

    fun requestReminder(at: Long) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            pendingReminder = at
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        checklist?.saveReminder(at) ?: lifecycleScope.launch { runSaveReminder(at) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        checklist?.saveDraftState(outState)
    }

    override fun onStop() {
        super.onStop()
        model.flush()
    }

    override fun onDestroy() {
        if (editing) ToolSyncData.editing(profileId, noteId, false)
        super.onDestroy()
    }
}
