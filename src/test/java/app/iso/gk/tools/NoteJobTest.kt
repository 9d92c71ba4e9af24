package app.iso.gk.tools

import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowChoreographer

/** A note's life from the Notes tab (a class of its own: its text fields stop taking input in a JVM that ran another Compose test). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NoteJobTest {
    @Test
    fun noteIsWrittenLinkedGivenAnAlbumFoundInTheNotebookAndDeleted() {
        // The overflow menu's popup polls its place every frame: frames follow the test's clock.
        ShadowChoreographer.setPaused(true)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        NavigationCustomization.save(app, NavigationCustomization.getDefaultArrangement().copy(shown = setOf(R.id.albumsFragment, R.id.toolsNotes, R.id.bottomSettings)))
        val main = FromStart.start { add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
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
        // In the gallery picker the album tile's selection circle (an image without text) ticks the whole album.
        editor.tap("Attach media or files")
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // onScreen lays the album grid out, as drawing would.
        val windows = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { root -> generateSequence(root.context) { (it as? ContextWrapper)?.baseContext }.any { it === editor } }
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)
        val caption = await { editor.onScreen(); windows.flatMap(::views).firstOrNull { v -> v is RootForTest && nodes(v.semanticsOwner.unmergedRootSemanticsNode).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Camera" } == true } } }
        generateSequence(caption) { it.parent as? View }.firstNotNullOf { it.findViewById<View>(R.id.selectionCircle) }.performClick()
        await { editor.onScreen()["Done (1)"] }()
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
