package app.iso.gk.tools

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.NoteEditorActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.utils.NavigationCustomization
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** A note's life from the Notes tab (a class of its own: its text fields stop taking input in a JVM that ran another Compose test). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NoteJobTest {
    @Test
    fun noteIsWrittenLinkedGivenAPhotoFoundInTheNotebookAndDeleted() {
        // The overflow menu's popup polls its place every frame: frames follow the test's clock.
        ShadowChoreographer.setPaused(true)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        NavigationCustomization.save(app, NavigationCustomization.getDefaultArrangement().copy(shown = setOf(R.id.albumsFragment, R.id.toolsNotes, R.id.bottomSettings)))
        var photo = 0L
        val main = FromStart.start { photo = add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        main.tap("Notes")
        val notes = FromStart.next(main, NotesActivity::class.java)
        notes.tap("New note")
        val editor = FromStart.next(notes, NoteEditorActivity::class.java)
        await { editor.model.state.value.note }
        editor.enter("Title", "Trip plans")
        editor.enter("Note", "Pack the camera")
        await { editor.model.state.value.takeIf { it.message == "Saved" && !it.dirty } }
        // A link goes into the text and shows as a row that opens it.
        editor.tap("More options")
        editor.tap("Link entities")
        editor.enter("Link", "https://example.com/trip")
        editor.tap("Add")
        await { editor.model.state.value.takeIf { it.note?.body == "Pack the camera\nhttps://example.com/trip" && !it.dirty } }
        editor.tap("Open link example.com")
        val opened = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/trip", opened.action to opened.dataString)
        // The gallery picker hands on to the system's document picker, which answers with the photo.
        editor.tap("Attach media or files")
        await { editor.onScreen()["Choose media with system file picker"] }()
        val asked = await { shadowOf(editor).nextStartedActivityForResult }
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo)))
        await { runBlocking { editor.repo.attachments(editor.profileId, editor.noteId) }.singleOrNull()?.takeIf { it.name == "a.jpg" } }
        // The notebook finds the note by its text, and only by it.
        notes.enter("Search notes", "zebra")
        await { notes.takeIf { "Trip plans" !in it.onScreen() } }
        notes.type("camera")
        await { "Trip plans".takeIf { it in notes.onScreen() } }
        editor.tap("Delete note")
        await { editor.takeIf { it.isFinishing } }
        assertEquals(emptyList<Any>(), runBlocking { editor.repo.list(editor.profileId) })
    }
}
