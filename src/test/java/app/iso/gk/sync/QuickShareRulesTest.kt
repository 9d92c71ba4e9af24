/*
 * Tests the rules behind Quick Send and nearby sharing through three independent cases. The first
 * case covers key agreement and the six-digit comparison code. The second stages picked content
 * and publishes it into the share folder without overwriting existing files. The third checks that
 * confined file access refuses a path that leaves its root through a symbolic link and never
 * publishes over an existing file. Each case builds its own files under the test application's
 * directories.
 */
package app.iso.gk.sync

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.utils.ObvoToStorage
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickShareRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun bothSidesDeriveOneSecretAndShowOneCodeOnlyForTheSameRequest() {
        val session = NearbyShareKeys.create()
        val request = NearbyShareKeys.create()
        assertTrue(session.public.encoded.size in 80..128) // what the receivers' header checks accept
        // Each side derives the secret from its own key pair and the other's public key, with the
        // flag set on the receiver only, so both must reach the same 32 bytes; a different source
        // name must give a different secret.
        val sender = NearbyShareKeys.derive(request, session.public.encoded, "target", "source", false)
        val receiver = NearbyShareKeys.derive(session, request.public.encoded, "target", "source", true)
        assertArrayEquals(sender, receiver)
        assertEquals(32, sender.size)
        assertFalse(NearbyShareKeys.derive(session, request.public.encoded, "target", "other", true).contentEquals(sender))
        // Both sides must get the same six digits from the same secret and names, while changing
        // only the last argument, 3 to 4, must change the code.
        val code = NearbyShareKeys.comparisonCode(sender, "ref", "target", "source", "Pixel", 3)
        assertTrue(code.matches(Regex("[0-9]{6}")))
        assertEquals(code, NearbyShareKeys.comparisonCode(receiver, "ref", "target", "source", "Pixel", 3))
        assertNotEquals(code, NearbyShareKeys.comparisonCode(receiver, "ref", "target", "source", "Pixel", 4))
        // Acceptance passes only when the flag is true and the two codes match; a different code
        // or a false flag throws.
        NearbyShareKeys.requireAcceptance(true, code, code)
        assertFalse(runCatching { NearbyShareKeys.requireAcceptance(true, "000000", code) }.isSuccess)
        assertFalse(runCatching { NearbyShareKeys.requireAcceptance(false, code, code) }.isSuccess)
    }

    @Test
    fun stagedItemsArePublishedIntoTheShareFolderWithoutReplacingFiles() {
        ObvoToStorage.initialize(app)
        val picked = File(app.cacheDir, "photo.jpg").apply { writeText("pixels") }
        // The payload carries the picked file under the relative name "Trip/photo.jpg" and the
        // text "hello", which stages as "Shared text.txt".
        val staged = QuickSend.stage(app, QuickSend.Payload(listOf(Uri.fromFile(picked)), "hello", true, listOf("Trip/photo.jpg")), {})
        assertEquals(setOf("Trip/photo.jpg", "Shared text.txt"), staged.walkTopDown().filter { it.isFile }.map { it.relativeTo(staged).invariantSeparatorsPath }.toSet())
        File(ObvoToStorage.shareFolder(), "Trip").mkdirs()
        // An older file already sits at the staged item's target path, so publishing must keep it.
        File(ObvoToStorage.shareFolder(), "Trip/photo.jpg").writeText("older")
        val published = mutableMapOf<String, File>()
        // The callback receives each staged relative path together with the file it was published
        // as.
        val folder = QuickSend.publishReceived(app, staged) { old, file -> published[old] = file }
        assertEquals(ObvoToStorage.shareFolder(), folder)
        assertEquals("older", File(folder, "Trip/photo.jpg").readText())
        assertEquals("pixels", published.getValue("Trip/photo.jpg").readText())
        // On a name clash the received copy gets another name beside the kept original.
        assertNotEquals("photo.jpg", published.getValue("Trip/photo.jpg").name)
        assertEquals("hello", published.getValue("Shared text.txt").readText())
        // Another app's share may name content only, never one of this app's files.
        val foreign = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picked))
        assertFalse(runCatching { QuickSend.payload(foreign) }.isSuccess)
        // A slash becomes an underscore, and a leading dot gets an underscore in front.
        assertEquals("a_b", QuickSend.safeName("a/b"))
        assertEquals("_.obvoto-sync", QuickSend.safeName(".obvoto-sync"))
    }

    @Test
    fun confinedAccessStaysInsideItsFolderAndNeverReplacesOnPublish() {
        val root = File(app.filesDir, "confined").apply { mkdirs() }
        val outside = File(app.filesDir, "outside").apply { mkdirs() }
        File(outside, "secret.txt").writeText("x")
        // The link leads out of the confined root.
        Files.createSymbolicLink(File(root, "link").toPath(), outside.toPath())
        ConfinedFileAccess(root).use { access ->
            assertFalse(runCatching { access.opened("link/secret.txt") { it } }.isSuccess)
            access.createExclusive("a/new.txt") { ConfinedFileNative.write(it, 0, "new".toByteArray()) }
            access.createExclusive("b.txt") {}
            // Publishing onto the existing "b.txt" throws instead of replacing it.
            assertFalse(runCatching { access.tryPublish("a/new.txt", "b.txt") }.isSuccess)
            // Element 1 of the stat result is 3, the byte count of "new".
            assertEquals(3L, access.stat("a/new.txt")?.get(1))
            assertTrue(access.tryPublish("a/new.txt", "c.txt"))
            // After a successful publish the source path is gone, so the file was moved and not
            // copied.
            assertEquals(null, access.stat("a/new.txt"))
            assertEquals(1L, access.stat("c.txt")?.get(0))
        }
    }
}
