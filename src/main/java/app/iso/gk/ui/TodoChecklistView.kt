/*
 * Drives a note's to-do checklist: a composer for a new task with its own attachment strip, the
 * list of saved tasks, and a status area for progress and one reminder. Every change goes through
 * mutate, which checks that the note's profile is active and authorized. It then runs the change
 * on the host's lifecycle scope under a single Mutex and follows it with refresh. refresh reloads
 * tasks, attachment containers and the reminder under the same lock, rebuilds taskMedia, and
 * pushes the results to the list, the draft strip and the status area. The draft task, tracked by
 * draftId, is kept out of the visible list. saveDraftState and the constructor's saved Bundle
 * carry the composer across recreation.
 */
package app.iso.gk.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NoteAttachmentActions
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.SharedAttachmentStrip
import app.iso.gk.notes.TodoReminder
import app.iso.gk.notes.TodoReminders
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.controls.TaskComposerPanel
import app.obvoto.shared.screens.ChecklistLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * saved is read only during construction, and only for the three keys that saveDraftState writes.
 */
class TodoChecklistView(
    internal val host: NoteEditorActivity,
    internal val profile: String,
    internal val note: String,
    private val requestReminder: (Long) -> Unit,
    saved: Bundle? = null,
) {
    internal val repo = NotesRepository.get(host)
    /**
     * Set while an add is pending, so extra taps on add don't queue a second addTask; mutate
     * clears it when the permission check rejects the change.
     */
    internal var adding = false
    /**
     * Maps a task id to its attachment container id and that container's attachments. refresh
     * replaces the whole map, so callbacks always read the latest load, and a tap before the first
     * load finds nothing and does nothing.
     */
    private var taskMedia = mapOf<String, Pair<String, List<NoteAttachment>>>()
    /**
     * Id of the task that backs the composer's draft, or null before one exists; that task is
     * hidden from the list and its attachments feed the draft strip.
     */
    internal var draftId = saved?.getString("todo.draftId")
    internal val draft = SharedTaskComposer(host)
    private val draftAttachments = SharedAttachmentStrip(host)
    /**
     * Makes every mutate block and every refresh run one at a time, so a reload never reads the
     * repository halfway through a change.
     */
    private val mutations = Mutex()
    /**
     * Removing the reminder goes through mutate, so it gets the permission check and a refresh;
     * the settings action opens this app's notification settings page.
     */
    private val status = SharedChecklistStatus(
        host,
        onReminder = { pickReminder() },
        onRemove = { mutate { cancelStatusReminder() } },
        onSettings = {
            host.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, host.packageName),
            )
        },
    )

    /**
     * Runs after the permission prompt. If notifications are now allowed, it schedules the
     * reminder already stored for this profile and note, if there is one. Otherwise it shows the
     * denial message and the settings button; refresh follows either way.
     */
    fun onNotificationPermissionResult() {
        mutate {
            if (TodoReminders.allowed(host)) {
                status.showSettings = false
                val reminder = repo.reminders()
                    .firstOrNull { it.profile == profile && it.note == note }
                if (reminder != null) {
                    TodoReminders.schedule(host, reminder)
                    status.message = "Notification permission allowed. Saved reminder is active."
                } else {
                    status.message = "Notification permission allowed."
                }
            } else {
                notificationDenied()
            }
        }
    }

    init {
        // The composer stays open when it was open before or still holds an unfinished draft.
        draft.expanded = saved?.getBoolean("todo.composerOpen") == true ||
            !saved?.getString("todo.draftText").isNullOrBlank() || draftId != null
        draft.text = saved?.getString("todo.draftText").orEmpty()
        // Text edits are written to the draft task only once it exists; before that, the text
        // lives only in draft.text and the saved Bundle.
        draft.onValue = { value ->
            draftId?.let { id -> mutate { editTask(id, value) } }
        }
        // The first tap opens and focuses the composer; later taps add the text. For example, "  "
        // shows "Enter a task" and stores nothing.
        draft.onAdd = {
            if (!draft.expanded) {
                focusNewTask()
            } else if (!adding) {
                val text = draft.text
                if (text.isBlank()) {
                    draft.error = "Enter a task"
                } else {
                    adding = true
                    mutate { addTask(text) }
                }
            }
        }
        // The picker action chosen from the sheet is handed to saveDraft inside mutate, rather
        // than run at once.
        draft.onAttach = {
            attachmentSheet(null) { action ->
                mutate { saveDraft(action) }
            }
        }
    }

    /**
     * The list reports the full new id order after a drag. Every edit callback goes through
     * mutate, while opening an attachment only reads the cached sibling list from taskMedia.
     */
    private val taskList = SharedTaskList(host) { ids -> mutate { reorder(ids) } }.also {
        it.onDone = { id, done ->
            mutate { setDone(id, done) }
        }
        it.onSave = { id, text, finished ->
            mutate { setText(id, text, finished) }
        }
        it.onAttach = { id -> attachmentSheet(id) }
        it.onMore = { id -> taskActions(id) }
        it.onOpenAttachment = { id, attachment ->
            taskMedia[id]?.let { (_, items) ->
                NoteAttachmentActions.open(host, attachment, items)
            }
        }
        it.onRemoveAttachment = { id, attachment ->
            taskMedia[id]?.let { current ->
                mutate { detach(current, attachment) }
            }
        }
    }

    /**
     * Writes exactly the keys the constructor reads back; a null draftId restores as no draft.
     */
    fun saveDraftState(out: Bundle) {
        out.putBoolean("todo.composerOpen", draft.expanded)
        out.putString("todo.draftId", draftId)
        out.putString("todo.draftText", draft.text)
    }

    fun focusNewTask() = draft.requestFocus()

    /**
     * Checked before launching a change and again after taking the lock, because the active
     * profile can switch while a coroutine waits.
     */
    private fun permitted() = GalleryProfiles.active(host).id == profile &&
        ProfileSecurity.authorized(host, profile)

    private fun pickReminder() {
        if (!permitted()) return
        pickReminderTime(host, requestReminder)
    }

    /**
     * A non-null task gets the chosen action at once. For the composer, task is null and each
     * action is deferred through prepare; without prepare, choosing an option does nothing.
     */
    private fun attachmentSheet(
        task: String?,
        prepare: (((String) -> Unit) -> Unit)? = null,
    ) {
        // Uses the given task directly, otherwise lets the caller prepare a task first.
        fun run(action: (String) -> Unit) {
            if (task != null) {
                action(task)
                return
            }
            prepare?.invoke(action)
        }

        val items = listOf(
            Triple("Albums", R.drawable.ic_albums) {
                run { host.lifecycleScope.launch { host.chooseAttachments(it, 0, false) } }
            },
            Triple("Library", R.drawable.ic_library) {
                run { host.lifecycleScope.launch { host.chooseAttachments(it, 0, true) } }
            },
            Triple("System files", R.drawable.ic_system_file_picker) {
                run { host.chooseSystemAttachments(it) }
            },
            Triple("Music", R.drawable.ic_music_solid) {
                run { host.lifecycleScope.launch { host.chooseAttachments(it, 2, false) } }
            },
            Triple("Voice", R.drawable.ic_microphone) {
                run { host.recordAttachment(it) }
            },
            Triple("Link", R.drawable.ic_link) {
                NoteLinks.add(host) { url ->
                    if (task == null) {
                        // Appends the link on a new line unless the draft is blank. For example,
                        // "Buy milk" becomes "Buy milk", a newline, then the URL, while an empty
                        // draft becomes just the URL; onValue then saves it if a draft task
                        // exists.
                        run { draft.text = "${draft.text}${if (draft.text.isBlank()) "" else "\n"}$url"; draft.onValue(draft.text) }
                    } else {
                        mutate { appendTaskUrl(task, url) }
                    }
                }
            },
        )
        // Labels with actions and icons are passed as two parallel lists built from items in the
        // same order.
        showSharedActionSheet(host, "Add attachment", items.map { it.first to it.third }, items.map { it.second })
    }

    /**
     * A rejected change resets adding so the add button is not left blocked. On failure a message
     * is shown, and refresh still runs so the screen matches the repository. Cancellation is
     * rethrown so the coroutine ends with the lifecycle.
     */
    private fun mutate(block: suspend () -> Unit) {
        if (!permitted()) { adding = false; return }
        host.lifecycleScope.launch {
            mutations.withLock {
                if (!permitted()) { adding = false; return@launch }
                try {
                    block()
                    // refresh launches its own coroutine, which waits for this lock, so it runs
                    // after the block finishes rather than deadlocking.
                    refresh()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    status.message = "Could not save this change. Please try again."
                    refresh()
                }
            }
        }
    }

    fun refresh() {
        if (!permitted()) return
        host.lifecycleScope.launch { mutations.withLock {
            try {
                val tasks = repo.tasks(profile, note)
                val containers = repo.taskAttachmentContainers(profile, note)
                val media = LinkedHashMap<String, Pair<String, List<NoteAttachment>>>()
                containers.forEach { (task, container) ->
                    media[task] = container to repo.attachments(profile, container)
                }
                taskMedia = media
                val reminder = repo.reminders().firstOrNull { it.profile == profile && it.note == note }
                // Re-checked after the suspended repository calls; if the profile changed
                // meanwhile, nothing loaded is shown.
                if (!permitted()) return@launch
                if (TodoReminders.allowed(host)) status.showSettings = false
                // The strip callbacks capture this load's draft container until the next refresh.
                // With no draft, the lookup is null and the strip is emptied.
                val draftContainer = taskMedia[draftId]
                draftAttachments.onOpen = { NoteAttachmentActions.open(host, it, draftContainer?.second.orEmpty()) }
                draftAttachments.onRemove = {
                    draftContainer?.let { container ->
                        mutate { detach(container, it) }
                    }
                }
                draftAttachments.submitList(draftContainer?.second.orEmpty())
                taskList.submitList(
                    tasks.filterNot { it.id == draftId },
                    taskMedia,
                )
                // Counts include the hidden draft task, since tasks is not filtered here; for
                // example, 2 done out of 5 shows "2 / 5 completed".
                status.summary = "${tasks.count { it.done }} / ${tasks.size} completed"
                status.hasReminder = reminder != null
                status.reminder = reminder?.let {
                    SimpleDateFormat("MMM d · h:mm a", Locale.getDefault()).format(Date(it.due))
                } ?: "Set reminder"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // On a load failure, the lists keep whatever was submitted before.
                status.message = "Could not load this list. Reopen it to retry."
            }
        } }
    }

    /**
     * Rejects a time that is not after now. When notifications are off, it asks for settings
     * instead of storing a reminder that could not be delivered. Otherwise it stores the reminder,
     * then schedules it, inside mutate.
     */
    fun saveReminder(due: Long) {
        if (due <= System.currentTimeMillis()) {
            status.message = "Choose a future date and time."
            return
        }
        if (!TodoReminders.allowed(host)) {
            status.message = "Enable To-do reminder notifications in Android Settings, then try again."
            status.showSettings = true
            return
        }
        mutate {
            val reminder = TodoReminder(profile, note, due)
            repo.setReminder(profile, note, due)
            TodoReminders.schedule(host, reminder)
            status.message = "Reminder saved. Android may delay delivery while idle."
        }
    }

    /**
     * Also called from onNotificationPermissionResult when permission is still missing.
     */
    fun notificationDenied() {
        status.showSettings = true
        status.message = "Reminder not set. Allow notifications to receive reminders."
    }

    /**
     * Offers the per-task menu; removing the task goes through mutate like every other change.
     */
    private fun taskActions(task: String) {
        showSharedActionSheet(
            host,
            "Task actions",
            listOf(
                "Photos and videos" to { host.lifecycleScope.launch { host.chooseAttachments(task, 0, false) } },
                "Music" to { host.lifecycleScope.launch { host.chooseAttachments(task, 2, false) } },
                "Record voice" to { host.recordAttachment(task) },
                "Add link" to { NoteLinks.add(host) { url -> mutate { appendTaskUrl(task, url) } } },
                "Remove task" to { mutate { removeTask(task) } },
            ),
        )
    }

    /**
     * The draft's attachment row takes 80dp only while the strip's current list has items.
     */
    @Composable
    fun RenderComposer() {
        TaskComposerPanel(
            modifier = sharedPageBackground(host).padding(horizontal = 16.dp, vertical = 8.dp),
            editor = { draft.RenderContent() },
            attachments = {
                if (draftAttachments.currentList.isNotEmpty()) {
                    Box(Modifier.fillMaxWidth().height(80.dp), Alignment.TopStart) {
                        draftAttachments.RenderContent()
                    }
                }
            },
        )
    }

    /**
     * The bottom inset goes to the task list together with the layout's content argument, so the
     * last tasks can scroll clear of it.
     */
    @Composable
    fun RenderContent(modifier: Modifier, bottomInset: Dp) {
        ChecklistLayout(
            status = { status.RenderStatus() },
            tasks = { taskList.RenderContent(it, bottomInset) },
            feedback = { status.RenderFeedback() },
            modifier = modifier.padding(horizontal = 16.dp),
        )
    }
}
