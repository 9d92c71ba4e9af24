package app.iso.gk.sync

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.NfcTapActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.viewer.tiles
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNfcAdapter

/** The photo in one phone's viewer is offered by an NFC tap to the other phone, whose user accepts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [NfcTagStandIn::class, app.iso.gk.transfer.MediaScanShadow::class])
class NfcTapJobTest {
    @Test
    fun theViewedPhotoArrivesByATapOnceTheReceiverAccepts() {
        // Two phones on one Wi-Fi that were never paired: B shows a photo, A reads B's tap.
        val (_, b) = startBothCopies(seedB = "app.iso.gk.sync.NfcTapJobTestKt#beach", paired = false)
        b.call("app.iso.gk.sync.NfcTapJobTestKt#openPhoto")
        NfcTagStandIn.exchange = { b.call("app.iso.gk.sync.NfcTagStandIn#card", it.toHexString()).hexToByteArray() }
        // Android hands the tag to the activity that filters for IsoDep.
        val reader = Robolectric.buildActivity(NfcTapActivity::class.java, Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, NfcTagStandIn.tag())).setup().windowFocusChanged(true).get()
        // A's progress dock animates while it connects; its frames then follow A's clock, as in B (else they
        // keep A's main thread busy past the receiver's 90 s consent window before the dialog is seen).
        ShadowChoreographer.setPaused(true)
        await { reader.onScreen().keys.firstOrNull { it == "Receive beach.jpg?" } }
        // The offer crossed the tag: B's HCE service served it (SELECT, then its chunks) and A asks its user.
        reader.tap("Receive")
        // The photo comes over the Wi-Fi route with B's bytes, into A's share folder and A's media index.
        val arrived = File(ObvoToStorage.shareFolder(), "beach.jpg")
        await(1_000) { arrived.takeIf { it.isFile && indexed(it.parent).isNotEmpty() } }
        assertArrayEquals(File(b.storage, "DCIM/Camera/beach.jpg").readBytes(), arrived.readBytes())
        assertEquals(listOf(arrived.path), indexed(arrived.parent))
    }
}

/** B's phone has NFC with host card emulation, and one photo in its Camera album. */
fun TestMediaStore.beach() { nfcPhone(); add(File(storage, "DCIM/Camera/beach.jpg"), TestMediaStore.IMAGE, "image/jpeg") }

/** NFC with host card emulation (shadow state), set before anything asks for the adapter. */
private fun nfcPhone() {
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
}

/** In B: Albums -> Camera -> the photo's tile opens the viewer. */
fun openPhoto(main: Activity) {
    main.tap(await { main.onScreen().keys.firstOrNull { it.startsWith("Camera") } })
    await { tiles(main.window.decorView).firstOrNull() }.performClick()
    FromStart.next(main, VideoPlayerActivity::class.java)
}

