package app.iso.gk.music

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.IntentCompat
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.TestMediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.MusicLibraryActivity
import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.ViewerMusicBridge
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 13's jobs from the Music launcher entry (MusicLibraryActivity) and the player it opens. */
@RunWith(RobolectricTestRunner::class)
class MusicJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun songs() {
        shadowOf(context as Application).grantPermissions("android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS")
        // Android's all-files check reads the first external volume, which Robolectric leaves unset.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated")
        val store = TestMediaStore.install()
        listOf("Morning rain.mp3", "Night drive.mp3").forEach {
            store.add(File(Environment.getExternalStorageDirectory(), "Music/$it"), MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg", duration = 60_000)
        }
    }

    private fun settle(until: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
    }

    private fun rows(view: View): List<TextView> = when (view) {
        is androidx.recyclerview.widget.RecyclerView -> (0 until view.childCount).mapNotNull { view.getChildAt(it) as? TextView }
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun launcherLibrary(): MusicLibraryActivity {
        val launcher = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
            .map { it.activityInfo.name }
        assert(MusicLibraryActivity::class.java.name in launcher)
        return Robolectric.buildActivity(MusicLibraryActivity::class.java).setup().get()
    }

    @Test
    fun theMusicListSearchesAndOpensTheChosenSongOrAFile() {
        val library = launcherLibrary()
        settle { rows(library.window.decorView).size == 2 }
        assertEquals(2, rows(library.window.decorView).size)
        var search: SearchView? = null
        fun find(v: View) { if (v is SearchView) search = v else if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) } }
        find(library.window.decorView)
        search!!.setQuery("night", false)
        settle { rows(library.window.decorView).size == 1 }
        val row = rows(library.window.decorView).single()
        assert("Night drive.mp3" in row.text) { row.text }
        row.performClick()
        val play = shadowOf(library).nextStartedActivity
        assertEquals(MusicPlayerActivity::class.java.name, play.component?.className)
        assertEquals("Night drive.mp3", IntentCompat.getParcelableExtra(play, "MediaKey", MediaItemObj::class.java)?.nameRaw)

        fun button(v: View): View? = if (v is TextView && v.text == "Open audio file") v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }
        button(library.window.decorView)!!.performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(library).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aSongChosenInTheListPlaysInThePlaybackServiceWithItsQueue() {
        val library = launcherLibrary()
        settle { rows(library.window.decorView).size == 2 }
        rows(library.window.decorView)[1].performClick()
        val play = shadowOf(library).nextStartedActivity

        val service = Robolectric.buildService(MusicPlaybackService::class.java).create().get()
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, MusicPlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val player = Robolectric.buildActivity(MusicPlayerActivity::class.java, play).setup().get()
        settle { ViewerMusicBridge.music?.mediaItemCount == 2 }
        val music = ViewerMusicBridge.music!!
        assertEquals(2, music.mediaItemCount)
        assertEquals(1, music.currentMediaItemIndex)
        assertEquals("Night drive.mp3", music.currentMediaItem?.mediaMetadata?.displayTitle?.toString())
        player.finish()
    }
}
