/*
 * Checks the MusicPlaylists store under Robolectric. The test saves a playlist, appends two songs
 * (one of them already present), reads it back, tries an unknown id, then removes the playlist. It
 * expects the name trimmed, songs stored once each in first-added order, and nothing left after
 * the removal.
 */
package app.iso.gk.music

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.MusicPlaylists
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job "playlists": create one, add songs to it (a song once), remove it. */
@RunWith(RobolectricTestRunner::class)
class MusicPlaylistsTest {
    /**
     * The uri embeds the id, so two calls with the same id give equal uri strings; that equality
     * is what the duplicate check below relies on.
     */
    private fun song(id: Long) = MediaItemObj(id = id, uri = Uri.parse("content://media/external/audio/media/$id"), nameRaw = "song$id.mp3", mediaType = 2)

    @Test
    fun createAddAndRemoveAPlaylist() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        // The id save returns is the only handle that append and remove use to reach this
        // playlist.
        val id = MusicPlaylists.save(c, null, " Road trip ", listOf(song(1)))
        MusicPlaylists.append(c, id, song(2))
        // Song 1 is already in the list from save, so this append is expected to leave it as one
        // entry in its first place.
        MusicPlaylists.append(c, id, song(1))
        val list = MusicPlaylists.read(c).single()
        assertEquals("Road trip", list.name)
        assertEquals(listOf(song(1).uri.toString(), song(2).uri.toString()), list.uris)
        // "gone" was never saved, so append must throw IllegalArgumentException rather than create
        // a playlist under that id.
        assertThrows(IllegalArgumentException::class.java) { MusicPlaylists.append(c, "gone", song(3)) }
        MusicPlaylists.remove(c, setOf(id))
        assertTrue(MusicPlaylists.read(c).isEmpty())
    }
}
