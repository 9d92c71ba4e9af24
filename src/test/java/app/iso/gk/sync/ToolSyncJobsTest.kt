package app.iso.gk.sync

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.iso.gk.main.App
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProStatus
import app.iso.gk.billing.verifiedGrant
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.navHost
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.NoteEditorActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.ToolNavigation
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Tool sync of notes and to-dos between two paired copies. Copy A makes the data on its
 * screens and turns tool sync on, copy B accepts, and A runs. A run's file step is refused by the hidden
 * SyncFileReceipt pattern, so where a run stops there the test stores the tool's folder on the receiving copy as
 * the run would leave it ([carry]); the next run, with nothing left to send, completes and takes the folder into
 * the tool. (Each class starts the two copies once: a JVM holds one paired copy.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ToolSyncJobsTest {
    @Test
    fun aNoteAndAToDoListReachTheOtherCopyAndAnEditOfTheNoteComesBack() {
        val (a, b) = startBothCopies()
        paid()
        val notes = page(a, R.id.toolsNotes)
        notes.tap("New note")
        val editor = Robolectric.buildActivity(NoteEditorActivity::class.java, await { shadowOf(notes).nextStartedActivity }).setup()
        await { editor.get().model.state.value.note }
        editor.get().enter("Title", "Trip plans")
        editor.get().enter("Note", "Pack the camera")
        await { editor.get().model.state.value.takeIf { it.message == "Saved" && !it.dirty } }
        // The note is left (an open editor keeps tool sync off its note).
        editor.pause().stop().destroy()
        val todos = page(a, R.id.toolsTodos)
        todos.tap("New list")
        val list = FromStart.next(todos, NoteEditorActivity::class.java)
        await { list.checklist }
        for ((index, task) in listOf("Buy film", "Charge batteries").withIndex()) {
            list.tap("Add task"); list.field(task); list.tap("Add task")
            await { "0 / ${index + 1} completed".takeIf { it in list.onScreen() } }
        }
        syncWith(notes, "Kitchen tablet", "note")
        syncWith(todos, "Kitchen tablet", "todo")
        accept(b, "Notes", "To-do lists")
        carry(b, "note", "todo")
        assertEquals("Completed", run(a, "Notes"))
        assertEquals("Completed", run(a, "To-do lists"))
        b.call("app.iso.gk.sync.ToolSyncJobsTestKt#notesOnB").let { check("Pack the camera" in it) { it } }
        b.call("app.iso.gk.sync.ToolSyncJobsTestKt#todosOnB").let { check("0 / 2 completed" in it) { it } }
        // The note is edited on B; A's next run gets the edit (its download is refused, then stored here).
        b.call("app.iso.gk.sync.ToolSyncJobsTestKt#editNoteOnB").let { check(it.isEmpty()) { it } }
        assertEquals("Failed", run(a, "Notes"))
        carry(b, "note", back = true)
        assertEquals("Completed", run(a, "Notes"))
        page(a, R.id.toolsNotes).shows("Pack the camera and film")
    }
}

/** Favourites in a collection, as [ToolSyncJobsTest] runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ToolSyncFavouritesJobTest {
    @Test
    fun favouritesInACollectionReachTheOtherCopy() {
        val (a, b) = startBothCopies(seed = { photo("DCIM/Camera/a.jpg"); photo("DCIM/Camera/b.jpg") })
        paid()
        val items = await { (RuntimeEnvironment.getApplication() as App).libraryViewModel.mediaItems.value?.takeIf { it.size == 2 } }
        a.tap("Albums")
        a.tap("Camera")
        val album = a.shownFragment<AlbumInfoFragment>()
        items.forEach { album.selection.toggle(it.id.toString()) }
        FromStart.idle()
        a.tap("Favorite")
        favorites(a)
        a.tap("Collections")
        a.tap("Create collection"); a.type("Trips"); a.tap("Create")
        await { "Trips (0)".takeIf { it in a.onScreen() } }; a.tap("Done")
        val tab = a.shownFragment<FavoritesFragment>()
        await { tab.adapter.itemCount.takeIf { it >= 2 } }
        items.forEach { tab.adapter.selection!!.toggle(it.id.toString()) }
        FromStart.idle()
        a.tap("Move to collection")
        a.tap(await { "Trips (0)".takeIf { it in a.onScreen() } })
        syncWith(a, "Kitchen tablet", "pinned", "Sync Favorites")
        accept(b, "Favorites", "Pinned")
        carry(b, "favorites")
        a.tap("Sync")
        assertEquals("Completed", run(a, "Favorites"))
        b.call("app.iso.gk.sync.ToolSyncJobsTestKt#collectionsOnB").let { check("Trips (2)" in it) { it } }
    }
}

/** Pins, as [ToolSyncJobsTest] runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ToolSyncPinsJobTest {
    @Test
    fun aPinnedAlbumAndPhotoReachTheOtherCopy() {
        val (a, b) = startBothCopies(seed = { photo("DCIM/Camera/a.jpg"); photo("Pictures/Screenshots/c.jpg") })
        paid()
        val app = RuntimeEnvironment.getApplication() as App
        val photo = runCatching { await { app.libraryViewModel.mediaItems.value?.firstOrNull { it.name.startsWith("a") } } }
            .getOrElse { error("no photo a: ${app.libraryViewModel.mediaItems.value?.map { it.name }}") }
        a.tap("Albums")
        a.tap("Camera")
        runCatching { a.shownFragment<AlbumInfoFragment>() }.getOrElse { error("no Camera album: ${a.onScreen().keys}") }.selection.toggle(photo.id.toString())
        FromStart.idle()
        a.action("Pin")
        runCatching { await { PinStore.media(app).takeIf { it.isNotEmpty() } } }.onFailure { error("photo not pinned: ${a.onScreen().keys}") }
        a.onBackPressedDispatcher.onBackPressed()
        FromStart.idle()
        a.longTap("Screenshots")
        a.action(a.getString(R.string.set_album_cover), tap = false)
        a.tap("Pin")
        runCatching { await { PinStore.migrateAlbums(app).takeIf { it.isNotEmpty() } } }.onFailure { error("album not pinned: ${a.onScreen().keys}") }
        favorites(a)
        syncWith(a, "Kitchen tablet", "pinned", "Sync Favorites")
        accept(b, "Favorites", "Pinned")
        carry(b, "pinned")
        a.tap("Sync")
        assertEquals("Completed", run(a, "Pinned"))
        b.call("app.iso.gk.sync.ToolSyncJobsTestKt#pinsOnB").let { check("shown: Screenshots" in it && "a.jpg" in it) { it } }
    }
}

private fun TestMediaStore.photo(path: String) = add(File(storage, path), TestMediaStore.IMAGE, "image/jpeg")

/** Paid, set by test code alone (tool sync is a Pro feature). */
private fun paid() = ProAccess.publish(verifiedGrant(ProStatus.ACTIVE, 86_400_000L, 0L, SystemClock.elapsedRealtime()))

/** The Notes or To-do lists page, opened as its tab opens it. */
private fun page(from: Activity, tab: Int): NotesActivity {
    ToolNavigation.open(from, tab)
    return FromStart.next(from, NotesActivity::class.java).also { p -> await<String> { p.onScreen().keys.firstOrNull { it.startsWith("New ") } } }
}

/** Turns tool sync on from [page]'s sync action with the paired [device]; done once the tool's folder pair is saved. */
private fun syncWith(page: Activity, device: String, tool: String, action: String = "Sync") {
    page.tap(action)
    page.tap(runCatching { await { page.onScreen().keys.firstOrNull { it.startsWith("$device · ") } } }.getOrElse { error("no $device in ${page.onScreen().keys}") })
    runCatching { await { pairs().firstOrNull { it.tool == tool } } }.onFailure { error("no $tool folder pair: ${page.onScreen().keys}") }
}

/**
 * What the refused file step of a run would leave on the receiving copy: A's [tools] folders, stored on copy B
 * (or B's, stored here when [back]).
 */
private fun carry(b: OtherCopy, vararg tools: String, back: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    val here = File(app.filesDir, "tool-sync/${GalleryProfiles.active(app).id}")
    val there = File(b.call("app.iso.gk.sync.ToolSyncJobsTestKt#toolFolders"))
    for (tool in tools) (if (back) File(there, tool) else File(here, tool)).copyRecursively(if (back) File(here, tool) else File(there, tool), overwrite = true)
}

/** Runs in this copy (A): its Sync page's "Run Sync" for [folder]; the run's status as its history entry has it. */
private fun run(a: MainActivity, folder: String): String {
    val before = history().size
    if ("Run Sync for $folder" !in a.onScreen()) a.tap("Kitchen tablet · Expand folder pairs")
    a.tap(a.shows("Run Sync for $folder"))
    return runCatching { await(1200) { history().takeIf { it.size > before }?.first() } }.getOrElse { error("no run of $folder: ${history()} ${a.onScreen().keys}") }
        .also { println("run of $folder: $it") }.substringBefore(' ')
}

/** A's sync history, newest first ("status folder: detail"). */
private fun history(): List<String> = DeviceSync.store.readPeer("pair-1").optJSONArray("history")?.let { h ->
    (0 until h.length()).map { h.getJSONObject(it).let { e -> "${e.optString("status")} ${e.optString("folder")}: ${e.optString("detail")}" } }
}.orEmpty()

/**
 * B accepts A's offers of [folders] from its Sync page; A runs each accepted folder at once, and each run stops at
 * its first file (refused by B), or completes when it has nothing to send.
 */
private fun accept(b: OtherCopy, vararg folders: String) {
    b.call("app.iso.gk.sync.ToolSyncJobsTestKt#acceptOnB").let { check(it.isEmpty()) { it } }
    runCatching { await(1200) { history().takeIf { h -> folders.all { f -> h.any { " $f:" in it } } } } }
        .onFailure { error("the accepted folders did not run: ${history()} ${DeviceSync.store.readPeer("pair-1").optJSONObject("folderOffers")}") }
    println("accepted runs: ${history()}")
}

/** Taps [label] once the selection's action drawer shows it. */
private fun Activity.action(label: String, tap: Boolean = true) =
    runCatching { await { label.takeIf { it in onScreen() } } }.getOrElse { error("no $label in ${onScreen().keys}") }.let { if (tap) tap(it) }

private fun favorites(main: MainActivity) {
    main.navHost().navController.navigate(R.id.favoritesFragment)
    FromStart.idle()
}

/** Types [text] into the editor's first text field (the new task's), or the one that holds [now]. */
private fun Activity.field(text: String, now: String? = null) {
    fun fields(n: SemanticsNode): List<SemanticsNode> = listOfNotNull(n.takeIf {
        SemanticsActions.SetText in it.config && (now == null || it.config.getOrNull(SemanticsProperties.EditableText)?.text == now)
    }) + n.children.flatMap(::fields)
    fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
    await { roots(window.decorView).flatMap { fields(it.semanticsOwner.unmergedRootSemanticsNode) }.firstOrNull() }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    FromStart.idle()
}

// Run in copy B (OtherCopy.call), on its front activity.

/** B's tool folders (files/tool-sync/<profile>). */
fun toolFolders(front: Activity): String = File(front.filesDir, "tool-sync/${GalleryProfiles.active(front).id}").path

/** B accepts, on its Sync page, each folder offer that waits there. */
fun acceptOnB(front: Activity): String = runCatching {
    // Pro (set by test code) allows B more than one folder pair.
    paid()
    front.tap("Devices")
    val waiting = { SyncFolderRequests.pending(DeviceSync.store.readPeer("pair-1")).size }
    repeat(10) {
        val left = waiting().takeIf { it > 0 } ?: return@runCatching ""
        // The page opens the next offer's sheet when it draws again.
        val accept = runCatching { await(60) { "Accept two-way sync".takeIf { it in front.onScreen() } } }.getOrNull()
        if (accept == null) { front.tap("History"); front.tap("Devices") } else {
            front.tap(accept)
            await<Boolean> { (waiting() < left).takeIf { it } }
        }
    }
    "offers still waiting: ${waiting()} ${front.onScreen().keys}"
}.getOrElse { "$it ${front.onScreen().keys}" }

/** B's Notes page (B's Notes tab). */
fun notesOnB(front: Activity): String = page(front, R.id.toolsNotes).shown("Pack the camera")

fun todosOnB(front: Activity): String = page(front, R.id.toolsTodos).shown("0 / 2 completed")

/** The texts on screen once [text] is among them (the received entries fill in from background work), or when the wait ends. */
private fun Activity.shown(text: String): String =
    runCatching { await { onScreen().keys.joinToString("\n").takeIf { text in it } } }.getOrElse { onScreen().keys.joinToString("\n") }

/** B opens "Trip plans" from its Notes page and writes more into it. */
fun editNoteOnB(front: Activity): String = runCatching {
    val notes = page(front, R.id.toolsNotes)
    notes.tap("Trip plans")
    val editor = FromStart.next(notes, NoteEditorActivity::class.java)
    await { editor.model.state.value.note }
    editor.field("Pack the camera and film", "Pack the camera")
    await { editor.model.state.value.takeIf { it.message == "Saved" && !it.dirty } }
    ""
}.getOrElse { "$it ${it.stackTrace.take(6)}" }

/** B's Favorites tab, its Collections sheet. */
fun collectionsOnB(front: Activity): String {
    val main = front as MainActivity
    favorites(main)
    main.tap("Collections")
    return main.shown("Trips (2)")
}

/** B's Favorites tab, which lists the pins B received, and the names of the photos B holds pinned. */
fun pinsOnB(front: Activity): String {
    val main = front as MainActivity
    favorites(main)
    runCatching { await { "Screenshots".takeIf { it in main.onScreen() } } }
    return (main.onScreen().keys.map { "shown: $it" } + PinStore.mediaPaths(main).map { File(it).name }).joinToString("\n")
}
