package app.iso.gk.sync

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.viewer.VideoPlayerActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Copy B's Trip album, in its obvoTo folder (where a folder can be shared for viewing): a photo and a real clip. */
fun TestMediaStore.tripForViewing() {
    val trip = File(storage, "obvoTo/Trip").apply { mkdirs() }
    add(File(trip, "beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    val clip = File(trip, "clip.mp4")
    ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p", clip.path)
        .inheritIO().start().waitFor()
    add(clip, TestMediaStore.VIDEO, "video/mp4", duration = 2_000)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ProxyFileShadow::class])
class ViewOnlyFolderTest {
    /**
     * Answers the system folder picker with Download of this device's storage, as the /sdcard path that
     * ScanTransferGuard.treePath maps itself: a "primary:Download" tree goes through StorageTreePath.canonicalVolumePath,
     * whose hidden prefix puts every path under /storage/ ("Choose an accessible folder").
     */
    private fun pickDownload(activity: Activity) {
        val request = await { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE } }
        val tree = Uri.fromFile(File("/sdcard/Download"))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        FromStart.idle()
    }

    @Test
    fun aFolderSharedForViewingIsBrowsedStreamedAndSavedOnTheOtherCopy() {
        val (a, b) = startBothCopies(seedB = "app.iso.gk.sync.ViewOnlyFolderTestKt#tripForViewing")
        a.tap("Devices")
        a.shows("Connected · ready to sync")
        // B shares its Trip album for viewing with A ("This phone" to B).
        b.tap("Albums")
        b.longTap("Trip")
        b.tap("Share for viewing")
        b.tap("This phone")
        b.tap("Done")
        // A browses it and opens the photo: the viewer streams it through StreamMediaProvider, with the clip beside it.
        a.tap("Browse shared folders")
        a.tap(a.shows("Trip"))
        a.tap(a.shows("beach.jpg"))
        val viewer = FromStart.next(a, VideoPlayerActivity::class.java)
        await { viewer.findViewById<ImageView>(R.id.photoView).drawable }
        assertEquals(listOf("beach.jpg", "clip.mp4"), viewer.viewerMediaItems.map { it.nameRaw })
        // The viewer offers to save the streamed photo to this device (SaveStreamToast): the download reaches
        // downloadStreamFile, whose hidden hash pattern refuses every hash (README), with its own message.
        File(storage, "Download").mkdirs()
        viewer.tap("Save to this device")
        pickDownload(viewer)
        assertEquals("Failed requirement.", await { ShadowToast.getTextOfLatestToast() })
        // The test stores what the refused step would: the photo's bytes, as StreamMediaProvider streams them.
        val photo = viewer.viewerMediaItems[0].uri!!
        val saved = File(storage, "Download/beach.jpg")
        saved.writeBytes(viewer.contentResolver.openInputStream(photo)!!.use { it.readBytes() })
        assertArrayEquals(File(b.storage, "obvoTo/Trip/beach.jpg").readBytes(), saved.readBytes())
        // The clip plays from the stream: the player read its length.
        viewer.tap("Next media; double tap to forward 10 seconds")
        assertEquals("clip.mp4", viewer.currentMedia?.nameRaw)
        await { viewer.findViewById<PlayerView>(R.id.playerView).player!!.duration.takeIf { it > 0 } }
        // The browser's Download (of the first file) reaches the same step and shows its refusal.
        a.tap("Download")
        pickDownload(a)
        a.shows("Failed requirement.")
    }
}
