package app.iso.gk.duplicates

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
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

private fun photo(file: File, hue: Float, shift: Float = 0f) {
    val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(Color.HSVToColor(floatArrayOf(hue, 0.6f, 0.9f)))
        drawCircle(50f + shift, 60f, 30f, Paint().apply { color = Color.BLACK })
        drawRect(100f, 10f, 150f, 50f, Paint().apply { color = Color.WHITE })
    }
    file.apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
}

/** Starts the program on the trip album: a photo, its exact copy, a re-saved near copy, another photo; beside them two equal notes. */
internal fun startOnTrip(): MainActivity = FromStart.start {
    photo(File(trip, "beach.jpg"), 200f)
    File(trip, "beach.jpg").copyTo(File(trip, "beach copy.jpg"))
    photo(File(trip, "beach edit.jpg"), 200f, 1f)
    photo(File(trip, "forest.jpg"), 110f)
    listOf("beach.jpg", "beach copy.jpg", "beach edit.jpg", "forest.jpg").forEach { add(File(trip, it), TestMediaStore.IMAGE, "image/jpeg") }
    File(trip, "notes.txt").writeText("same words")
    File(trip, "notes (1).txt").writeText("same words")
}.also { shadowOf(it.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

/** The duplicate finder's jobs from the program's start: an album's "Find likely duplicates", then its sheets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DuplicateJobsTest {
    private fun MainActivity.findInAlbum() {
        tap("trip")
        tap("Find likely duplicates")
        await { onScreen()["Group 1 of 1 · 3 versions"] }
    }

    @Test
    fun albumScanSuggestsAKeeperComparesAndRecyclesTheCopies() {
        val activity = startOnTrip()
        activity.findInAlbum()
        // The sharpest version is kept; the exact and the near copy are offered for deletion.
        assertTrue(activity.onScreen().keys.toString(), "Keep beach edit.jpg" in activity.onScreen() && "Copy to delete" in activity.onScreen())
        activity.tap("Compare")
        assertFalse(FromStart.next(activity, DuplicateCompareActivity::class.java).isFinishing)
        activity.tap(activity.onScreen().keys.first { it.startsWith("Delete all 2 copies") })
        activity.tap("Move to Recycle Bin")
        await { (!File(trip, "beach.jpg").exists() && !File(trip, "beach copy.jpg").exists()).takeIf { it } }
        assertTrue(File(trip, "beach edit.jpg").isFile)
        assertEquals(listOf("beach copy.jpg", "beach.jpg"), RecycleBinUtil.recycleBinDirectory.list()!!.filter { it.endsWith(".jpg") }.sorted())
    }
}
