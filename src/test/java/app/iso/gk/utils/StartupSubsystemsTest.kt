/*
 * Robolectric tests for the helpers the app relies on at startup, each run against the emulated
 * framework through the shared application context. The checks cover notification channels and
 * permission-gated posting, the lockout and save-failure rules of the profile code store, and the
 * font copy that cleans up after a read error. They also cover the saved language being reapplied,
 * the choice of storage root before and after the layout migration, and the export of diagnostics.
 * The last two tests cover Back through tab history and keyboard focus moves.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.res.Resources
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class StartupSubsystemsTest {
    /**
     * Context that every test hands to the helpers under test; their preferences, files and system
     * services all come from it.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun notificationChannelsExistAndPostsNeedThePermission() {
        // Channels must be registered before they can be looked up; the test expects exactly 14 of
        // them afterwards.
        AppNotifications.register(app)
        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals(14, manager.notificationChannels.size)
        // Scan results use default importance while the "move_progress" channel is low, so the two
        // are told apart by importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(AppNotifications.SCAN_COMPLETE).importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("move_progress").importance)
        val notification = NotificationCompat.Builder(app, AppNotifications.SCAN_COMPLETE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("Scan complete").build()
        // With the permission denied, post must report false and leave the manager empty; after
        // granting it, the same call returns true and exactly one notification is shown.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(AppNotifications.post(app, 7, notification))
        assertEquals(0, shadowOf(manager).allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(AppNotifications.post(app, 7, notification))
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun wrongProfileCodeIsRefusedAndBacksOff() {
        // The store reads through the first lambda, which falls back to a default State when
        // nothing is saved. It writes through the second, which applies a batch of changes,
        // removes an id whose new state is null, and reports success.
        val saved = mutableMapOf<String, ProfileSecurityStore.State>()
        val store = ProfileSecurityStore(
            { saved[it] ?: ProfileSecurityStore.State(false, null, 0, 0, null) },
            { changes -> changes.forEach { (id, s) -> if (s == null) saved.remove(id) else saved[id] = s }; true },
        )
        // The clock is read through the `{ now }` lambda, so the test can move time forward
        // without waiting.
        var now = 1_000L
        store.setCode("kids", ProfileCodeHash.create("246810".toCharArray()))
        assertTrue(store.enabled("kids"))
        // A single wrong code followed by the right one must still succeed; only a run of failures
        // locks the profile.
        assertFalse(store.verify("kids", "111111".toCharArray(), { now }, 1))
        assertTrue(store.verify("kids", "246810".toCharArray(), { now }, 1))
        // Five wrong codes in a row at the same instant lead to a wait of 30 000 ms.
        repeat(5) { assertFalse(store.verify("kids", "111111".toCharArray(), { now }, 1)) }
        // Locked out: even the right code is refused until the wait has passed.
        assertEquals(30_000L, store.waitMillis("kids", now, 1))
        assertFalse(store.verify("kids", "246810".toCharArray(), { now }, 1))
        // Moving the clock forward by exactly the reported wait is enough to accept the right code
        // again.
        now += 30_000L
        assertTrue(store.verify("kids", "246810".toCharArray(), { now }, 1))
        // A save that fails leaves the profile uncertain, which callers treat as locked.
        val failing = ProfileSecurityStore({ ProfileSecurityStore.State(false, null, 0, 0, null) }, { false })
        assertTrue(runCatching { failing.setDevice("kids", true) }.exceptionOrNull() is ProfileSecurityStore.SaveFailed)
        assertTrue(failing.uncertain("kids"))
    }

    @Test
    fun fontCopyThatFailsMidwayLeavesNoFile() {
        // The raw resource fails to read after its first kilobyte.
        val failing = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun openRawResource(id: Int): InputStream = object : InputStream() {
                var left = 1024
                // The post-decrement returns 0 for reads 1 to 1024 and throws on read 1025.
                override fun read() = if (left-- > 0) 0 else throw IOException("read failed")
            }
        }
        val file = File(app.cacheDir, "roboto_bold.ttf")
        // The call runs without a try block, so rawToFile must handle the read error itself, and
        // the partly written file must be removed.
        ResourceUtil.rawToFile(R.raw.roboto_bold, failing, file)
        assertFalse(file.exists())
    }

    @Test
    fun languageChoiceAppliesOnTheNextStart() {
        // setLocale stores "fr"/"FR"; onAttach must return a context whose first configured locale
        // has the language "fr".
        LocaleHelper.setLocale(app, "fr", "FR")
        // A later start attaches the saved language again.
        val attached = LocaleHelper.onAttach(app)
        assertEquals("fr", attached.resources.configuration.locales[0].language)
    }

    @Test
    fun storageStaysInDownloadsUntilTheLayoutMigrationCompletes() {
        // When the legacy root exists and no migration flag is set, initialize keeps the share
        // folder under the legacy root.
        ObvoToStorage.legacyRoot().mkdirs()
        ObvoToStorage.initialize(app)
        assertEquals(ObvoToStorage.legacyRoot(), ObvoToStorage.shareFolder().parentFile)
        // commit returns after the write, so the next initialize sees root_complete and moves the
        // sync folder under the destination root.
        app.getSharedPreferences("storage_layout", 0).edit().putBoolean("root_complete", true).commit()
        ObvoToStorage.initialize(app)
        assertEquals(ObvoToStorage.destinationRoot(), ObvoToStorage.syncFolder().parentFile)
    }

    @Test
    fun diagnosticsKeepReportedFailures() {
        // install must run before report; the exported files are joined and searched for the event
        // key and the exception's class name.
        AppDiagnostics.install(app)
        AppDiagnostics.report("profile.recovery.failed", IllegalStateException("journal"))
        val text = AppDiagnostics.exportFiles().joinToString { it.readText() }
        assertTrue(text.contains("event=profile.recovery.failed"))
        assertTrue(text.contains("java.lang.IllegalStateException"))
    }

    @Test
    fun backGoesToThePreviousVisibleTabThenExits() {
        val history = TabVisitHistory()
        listOf(1, 2, 3).forEach(history::record)
        // A snapshot restored into a fresh history must keep the order 1, 2, 3.
        val restored = TabVisitHistory().apply { restore(history.snapshot()) }
        // Tab 2 is hidden, so Back from 3 skips it and returns to 1, then exits at the landing tab.
        assertEquals(1, restored.previous(3, 1, setOf(1, 3)))
        // After Back lands on tab 1, recording it and asking again from the landing tab gives
        // null, which means the app exits.
        restored.record(1)
        assertNull(restored.previous(1, 1, setOf(1, 3)))
    }

    @Test
    fun keyboardMovesFocusAndEscapeGoesBack() {
        // setup() drives the activity to resumed, so its views can take focus.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val first = Button(activity)
        val second = Button(activity)
        val root = LinearLayout(activity).apply { addView(first); addView(second) }
        activity.setContentView(root)
        val keys = KeyboardNavigation()
        var back = 0
        val tab = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)
        // Tab with nothing focused must focus the first button, and Tab from the first must focus
        // the second; each dispatch reports that it consumed the key.
        assertTrue(keys.dispatch(root, null, tab, { false }) { back++ })
        assertTrue(first.isFocused)
        assertTrue(keys.dispatch(root, first, tab, { false }) { back++ })
        assertTrue(second.isFocused)
        // With nothing focused the screen's media keys come first.
        second.clearFocus()
        var media = 0
        // Space with no focus goes to the media lambda, which consumes it. Escape, which the media
        // lambda declines, goes to back. Each handler ends with exactly one call.
        assertTrue(keys.dispatch(root, null, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE), { media++; true }) { back++ })
        assertTrue(keys.dispatch(root, null, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE), { false }) { back++ })
        assertEquals(1, media)
        assertEquals(1, back)
    }
}
