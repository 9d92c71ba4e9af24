package app.iso.gk.tools

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.VoiceRecorderModel
import app.iso.gk.notes.VoiceRecording
import app.iso.gk.ui.NoteEditorActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.ui.SharedTaskList
import app.iso.gk.ui.VoiceRecorderActivity
import app.iso.gk.utils.NavigationCustomization
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** To-dos and the voice recorder, opened from the bottom bar as the user set it up. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ToolJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun toolsInTheBottomBar() {
        // Each test's app has a fresh data folder; the repository singleton opens it as a new process would.
        ReflectionHelpers.setStaticField(NotesRepository::class.java, "instance", null)
        val tools = setOf(R.id.albumsFragment, R.id.toolsNotes, R.id.toolsTodos, R.id.bottomSettings)
        NavigationCustomization.save(app, NavigationCustomization.getDefaultArrangement().copy(shown = tools))
    }

    private fun <A : Activity> open(tab: String, type: Class<A>): A = FromStart.start().let { it.tap(tab); FromStart.next(it, type) }

    /** Types [text] into the [index]th text field on screen. */
    private fun Activity.type(index: Int, text: String) {
        fun fields(n: SemanticsNode): List<SemanticsNode> =
            listOfNotNull(n.takeIf { it.config.contains(SemanticsActions.SetText) }) + n.children.flatMap(::fields)
        // The fields appear once the screen has been laid out.
        await { roots(window.decorView).flatMap { fields(it.semanticsOwner.unmergedRootSemanticsNode) }.getOrNull(index) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        FromStart.idle()
    }

    private fun roots(v: View): List<RootForTest> =
        listOfNotNull(v as? RootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    private fun newEntry(list: Activity, label: String): NoteEditorActivity {
        list.tap(label)
        await { shadowOf(list).peekNextStartedActivity() }
        return FromStart.next(list, NoteEditorActivity::class.java)
    }

    /** Waits until a text starting with [prefix] is on screen. */
    private fun Activity.shows(prefix: String): String =
        runCatching { await { onScreen().keys.firstOrNull { it.startsWith(prefix) } } }.getOrElse { error("no \"$prefix\" in ${onScreen().keys}") }

    @Test
    fun todoItemIsAddedCheckedOffAndItsReminderNotifies() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val editor = newEntry(open("To-do lists", NotesActivity::class.java), "New list")
        await { editor.checklist }
        editor.tap("Add task")
        editor.type(0, "Buy film")
        editor.tap("Add task")
        await { "0 / 1 completed".takeIf { it in editor.onScreen() } }
        // The row's check box calls this; the task rows (a LazyColumn under a weight) are not composed on this host.
        val task = runBlocking { editor.repo.tasks(editor.profileId, editor.noteId) }.single()
        ReflectionHelpers.getField<SharedTaskList>(editor.checklist, "taskList").onDone(task.id, true)
        await { "1 / 1 completed".takeIf { it in editor.onScreen() } }
        // The time picker hands the chosen moment to the editor, which schedules the reminder's alarm.
        val due = System.currentTimeMillis() + 3_000
        editor.requestReminder(due)
        await { runBlocking { editor.repo.reminders() }.firstOrNull() }
        val alarm = await { shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm() }
        assertTrue(alarm.triggerAtTime >= due - 1_000)
        // Its time comes (the wall clock) and the alarm fires: the reminder's notification is posted.
        await { (System.currentTimeMillis() > due).takeIf { it } }
        alarm.operation!!.send()
        await { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "To-do reminder" } }
    }

    @Test
    fun voiceClipIsRecordedFromANoteSavedAttachedAndPlayedBack() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val editor = newEntry(open("Notes", NotesActivity::class.java), "New note")
        await { editor.model.state.value.note }
        editor.tap("Record or attach voice")
        await { shadowOf(editor).peekNextStartedActivity() }
        val recorder = FromStart.next(editor, VoiceRecorderActivity::class.java)
        // The empty list's text stands on its own, not in the Record button.
        assertTrue("No recordings" in recorder.onScreen())
        recorder.tap("Record")
        await { "Stop & save".takeIf { it in recorder.onScreen() } }
        // The microphone (a shadow here) delivers audio into the clip's file.
        val recording = ReflectionHelpers.getField<VoiceRecording>(ViewModelProvider(recorder)[VoiceRecorderModel::class.java], "clip")
        File(recording.path).writeBytes(ByteArray(4096) { it.toByte() })
        recorder.tap("Stop & save")
        recorder.shows("Recording saved")
        await { recorder.takeIf { "No recordings" !in it.onScreen() } }
        val clip = runBlocking { editor.repo.recordings(editor.profileId) }.single()
        assertEquals(listOf(clip.name), runBlocking { editor.repo.attachments(editor.profileId, editor.noteId) }.map { it.name })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        // The row's Play button calls this; the recordings list (a LazyColumn under a weight) is not composed on this host.
        ReflectionHelpers.callInstanceMethod<Unit>(recorder, "play", ReflectionHelpers.ClassParameter.from(String::class.java, clip.id))
        assertFalse(recorder.onScreen().keys.toString(), recorder.onScreen().keys.any { it.startsWith("Could not play") })
    }
}
