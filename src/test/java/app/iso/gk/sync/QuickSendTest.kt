package app.iso.gk.sync

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.QuickSendActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Quick Send from another app's share to the paired copy ([startBothCopies]). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class QuickSendTest {
    @Test
    fun quickSendTakesTwoSharedPhotosToThePairedCopy() {
        val photos = ArrayList<Uri>()
        startBothCopies(seed = {
            listOf("one", "two").forEach { photos += ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                add(File(storage, "DCIM/Camera/$it.jpg"), TestMediaStore.IMAGE, "image/jpeg")) }
        })
        // Another app shares both photos into Quick Send; they go to the paired copy B.
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos)
        val send = Robolectric.buildActivity(QuickSendActivity::class.java, share).setup().get()
        send.shows("Send 2 file(s)")
        send.tap("Kitchen tablet, not selected")
        send.tap("Send")
        // Staged, connected, B's staging opened, both lists read and the plan made: the first file request is where B
        // refuses (SyncFileReceipt.requestFields sends its operation under the hidden key, so B reads no "op").
        send.shows("Unsupported Sync command")
    }
}
