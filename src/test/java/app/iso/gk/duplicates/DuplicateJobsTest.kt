/*
 * Drives the duplicate finder from the program's start under Robolectric with native graphics.
 * Top-level helpers draw the trip album's JPEGs and write its text files, and a private helper
 * makes the party album's audio and video with the ffmpeg command line. Each test starts the
 * program with startOnTrip, moves between activities with FromStart.next and returnTo, and waits
 * with await for scan results, files on disk or labels on screen. Results are checked on the scan
 * request's model, on the files in the album and the recycle bin, and on what the dock's progress
 * strip recorded while a scan ran. trip, startOnTrip and returnTo are internal, so other test
 * classes in this package share them.
 */
package app.iso.gk.duplicates

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.utils.DuplicateScanSession
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import app.iso.gk.utils.ActiveOperationDock
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.controls.ProgressStripItem
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.shadows.util.DataSource
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.node
import androidx.compose.ui.semantics.SemanticsActions
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.utils.RecycleBinUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The trip album both duplicate test classes scan. */
internal val trip get() = File(storage, "DCIM/trip")
/**
 * Private to this file; only the party helper writes into it.
 */
private val party get() = File(storage, "DCIM/party")

/**
 * Draws a 160x120 picture: a flat background of the given hue, a black circle and a white square.
 * shift moves only the circle right, so a shift of 1 gives a near copy that looks the same but
 * differs in its pixels.
 */
private fun photo(file: File, hue: Float, shift: Float = 0f) {
    val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(Color.HSVToColor(floatArrayOf(hue, 0.6f, 0.9f)))
        drawCircle(50f + shift, 60f, 30f, Paint().apply { color = Color.BLACK })
        drawRect(100f, 10f, 150f, 50f, Paint().apply { color = Color.WHITE })
    }
    // Creates missing folders first; JPEG at quality 92 is lossy, so the near copy's bytes differ
    // from the original's throughout.
    file.apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
}

/** Starts the program on the trip album: a photo, its exact copy, a re-saved near copy, another photo; beside them two equal notes. */
internal fun startOnTrip(more: TestMediaStore.() -> Unit = {}): MainActivity = FromStart.start {
    // Runs the caller's extra setup first, inside the same media store block.
    more()
    photo(File(trip, "beach.jpg"), 200f)
    // beach copy.jpg is a byte-for-byte copy, while beach edit.jpg is drawn again with the circle
    // moved by 1, so it matches only in look.
    File(trip, "beach.jpg").copyTo(File(trip, "beach copy.jpg"))
    photo(File(trip, "beach edit.jpg"), 200f, 1f)
    // Hue 110 against 200 keeps forest.jpg out of the beach group.
    photo(File(trip, "forest.jpg"), 110f)
    // Only the four photos are registered in the media store; the two notes are just written to
    // the folder.
    listOf("beach.jpg", "beach copy.jpg", "beach edit.jpg", "forest.jpg").forEach { add(File(trip, it), TestMediaStore.IMAGE, "image/jpeg") }
    File(trip, "notes.txt").writeText("same words")
    File(trip, "notes (1).txt").writeText("same words")
}.also { shadowOf(it.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

/** The duplicate finder's jobs from the program's start: an album's "Find likely duplicates", then its sheets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class DuplicateJobsTest {
    /**
     * Opens the trip album and its finder, then waits for the one group of the three beach
     * versions.
     */
    private fun MainActivity.findInAlbum() {
        tap("trip")
        tap("Find likely duplicates")
        await { onScreen()["Group 1 of 1 · 3 versions"] }
    }

    /** The party album: a song, its copy and a re-encoded version; a clip, its copy and a re-saved version (frames as the decoder would give them). */
    private fun TestMediaStore.party() {
        // Makes the party folder, which ffmpeg does not create for its output.
        val song = File(party, "song.mp3").apply { parentFile!!.mkdirs() }
        // Runs ffmpeg without input, quietly, overwriting outputs, and fails the test unless it
        // exits with 0, so ffmpeg must be on the path of the machine running the tests.
        fun ffmpeg(vararg args: String) = assertEquals(0, ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", *args).inheritIO().start().waitFor())
        // A 300 s mono tone at 11025 Hz whose pitch is 300 + 150·k Hz with k = floor(mod(3t, 7)).
        // k moves up every 1/3 s through 0 to 6 and then repeats, so the pitch steps from 300 to
        // 1200 Hz; the escaped comma keeps ffmpeg from splitting the filter at mod's arguments.
        ffmpeg("-f", "lavfi", "-i", "aevalsrc=0.5*sin(2*PI*t*(300+150*floor(mod(t*3\\,7)))):s=11025:d=300", "-ac", "1", "-b:a", "64k", song.path)
        song.copyTo(File(party, "song copy.mp3"))
        // Half the bitrate, 32k against 64k, gives bytes that differ from the song while it still
        // sounds the same.
        ffmpeg("-i", song.path, "-b:a", "32k", File(party, "song 32k.mp3").path)
        // Registered as audio with 300_000 ms, the 300 s generated.
        listOf("song.mp3", "song copy.mp3", "song 32k.mp3").forEach { add(File(party, it), MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg", duration = 300_000) }
        // A 4 s, 160x120 test pattern at 10 frames per second.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=4", File(party, "clip.mp4").path)
        File(party, "clip.mp4").copyTo(File(party, "clip copy.mp4"))
        // A 20k video bitrate gives a re-saved version whose bytes differ from the clip.
        ffmpeg("-i", File(party, "clip.mp4").path, "-b:v", "20k", File(party, "clip small.mp4").path)
        listOf("clip.mp4", "clip copy.mp4", "clip small.mp4").forEach { name ->
            val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, add(File(party, name), TestMediaStore.VIDEO, "video/mp4", duration = 4_000))
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Robolectric's retriever reports only what is registered for a data source. Each clip
            // therefore gets its size and then five frames at 4_000_000·(2·step−1)/10 µs: 0.4,
            // 1.2, 2.0, 2.8 and 3.6 s, the middle of each fifth of the 4 s clip, with hues 40, 80,
            // 120, 160 and 200, the same for all three clips.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160")
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120")
            (1..5).forEach { step -> ShadowMediaMetadataRetriever.addFrame(app, uri, 4_000_000L * (2 * step - 1) / 10, frame(40f * step)) }
        }
    }

    /**
     * Like photo but without the white square, and kept in memory as a decoded frame.
     */
    private fun frame(hue: Float) = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply { drawColor(Color.HSVToColor(floatArrayOf(hue, 0.6f, 0.9f))); drawCircle(50f, 60f, 30f, Paint().apply { color = Color.BLACK }) }
    }

    @Test
    fun chosenFoldersScanGroupsPhotosVideosAndAudioWithProgressInTheDock() {
        // Both albums are on disk and in the media store before the program starts.
        val activity = startOnTrip { party() }
        // The finder opens once the media list has loaded; its toolbar starts a new scan.
        await { activity.tap("Find likely duplicates"); activity.onScreen()["New duplicate scan"] }()
        FromStart.idle()
        for (album in listOf("trip", "party")) {
            activity.tap("Add Folder")
            // Pauses the main activity before the picker appears, as Android does when another
            // activity covers it.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
            val picker = FromStart.next(activity, DuplicateFolderPickerActivity::class.java)
            // The album's row in the picker is invoked once it is shown, choosing that folder.
            await { picker.onScreen()[album] }()
            // The picker's result is handed back by hand, since Robolectric does not deliver it;
            // returnTo then pauses the picker and resumes the main activity.
            shadowOf(activity).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            returnTo(activity, picker)
        }
        activity.tap("Contents")
        // The dock's strip shows the scan while it runs (the scan is quick: what the strip held is recorded as it changes).
        val dock = mutableSetOf<String>()
        // Reads the dock's private counts state through its delegate field by reflection.
        val strip = ReflectionHelpers.getField<MutableState<List<ProgressStripItem>>>(ActiveOperationDock, "counts\$delegate")
        // The observer runs after each applied state change and records every scan item as "detail
        // done/total" into a set, so short-lived values are kept and repeats are counted once.
        val watch = Snapshot.registerApplyObserver { _, _ -> strip.value.filter { it.operation == CountOperation.SCAN }.forEach { dock += "${it.detail} ${it.done}/${it.total}" } }
        activity.tap("Find duplicates")
        // A scan over the two chosen folders is labelled "2 folders".
        val request = DuplicateScanSession.all().first { it.label == "2 folders" }
        await { request.finished.takeIf { it } }
        // Removed once the scan has finished, so it stops recording.
        watch.dispose()
        // The set's text is the failure message.
        assertTrue(dock.toString(), dock.any { it.startsWith("2 folders") })
        // Four groups: the three beach versions, the three songs, the three clips and the two
        // notes; forest.jpg matches nothing and so is in no group.
        assertEquals(
            setOf(
                setOf("beach.jpg", "beach copy.jpg", "beach edit.jpg"), setOf("song.mp3", "song copy.mp3", "song 32k.mp3"),
                setOf("clip.mp4", "clip copy.mp4", "clip small.mp4"), setOf("notes.txt", "notes (1).txt"),
            ),
            request.model.state.value!!.groups.map { group -> group.map { it.media.nameRaw }.toSet() }.toSet(),
        )
    }

    @Test
    fun albumScanSuggestsAKeeperComparesKeepsOneRecyclesTheCopiesAndUndoes() {
        val activity = startOnTrip()
        activity.findInAlbum()
        // The sharpest version is suggested; the exact and the near copy are offered for deletion.
        assertTrue(activity.onScreen().keys.toString(), "Keep beach edit.jpg" in activity.onScreen() && "Copy to delete" in activity.onScreen())
        // Compare opens its own activity, which must still be running when the test goes back from
        // it.
        activity.tap("Compare")
        val compare = FromStart.next(activity, DuplicateCompareActivity::class.java)
        assertFalse(compare.isFinishing)
        returnTo(activity, compare)
        // Keep one: the user keeps another version instead of the suggestion.
        val kept = activity.onScreen().keys.first { it.startsWith("Keep beach") && it != "Keep beach edit.jpg" }.removePrefix("Keep ")
        activity.tap("Keep $kept")
        activity.tap(activity.onScreen().keys.first { it.startsWith("Delete all 2 copies") })
        activity.tap("Move to Recycle Bin")
        // The two versions not kept are the ones moved to the recycle bin.
        val copies = listOf("beach.jpg", "beach copy.jpg", "beach edit.jpg") - kept
        await { copies.none { File(trip, it).exists() }.takeIf { it } }
        assertTrue(File(trip, kept).isFile)
        // The bin's .jpg files are exactly those two names.
        assertEquals(copies.sorted(), RecycleBinUtil.recycleBinDirectory.list()!!.filter { it.endsWith(".jpg") }.sorted())
        // Undo in the dock brings the copies back.
        await { activity.onScreen()["Undo"] }()
        // Both copies are back at their old paths.
        await { copies.all { File(trip, it).isFile }.takeIf { it } }
    }

    /** The copies of a video play in the compare screen's cards, and one seek bar moves them together. */
    @Test
    fun videoCopiesPlayInTheCompareScreenAndSeekTogether() {
        val activity = startOnTrip { party() }
        activity.tap("party")
        activity.tap("Find likely duplicates")
        await { activity.onScreen()["Compare"] }()
        val compare = FromStart.next(activity, DuplicateCompareActivity::class.java)
        // Waits until at least two players have media longer than 3_000 ms, which the 4 s clips
        // are.
        val players = await { compare.players().takeIf { it.size >= 2 && it.all { player -> player.duration > 3_000 } } }
        // Invokes the seek bar's set-progress action directly at half its range.
        compare.node("Seek all videos").config[SemanticsActions.SetProgress].action!!(0.5f)
        // Every player must sit at half the longest duration, for example 2_000 ms if the longest
        // is 4_000, so each one seeks to the same time and not to half of its own length.
        assertEquals(players.map { (players.maxOf { it.duration } * 0.5f).toLong() }, players.map { it.currentPosition })
    }
}

/** Back from [from] to [to], as Android does: the one pauses, the other resumes (the dock follows the activity in front). */
internal fun returnTo(to: Activity, from: Activity) = InstrumentationRegistry.getInstrumentation().run {
    // The leaving activity pauses before the other resumes, and idle then runs the work the resume
    // posted.
    callActivityOnPause(from)
    callActivityOnResume(to)
    FromStart.idle()
}
