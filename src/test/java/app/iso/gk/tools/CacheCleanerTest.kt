/*
 * Drives the cache cleaner end to end under Robolectric and checks its button-matching rules on
 * their own. The first test fakes two installed apps whose cache sizes come from shadow
 * StorageStatsManager entries. It turns on usage access and CacheCleanerService, opens the cleaner
 * from the bottom bar, then starts and stops a clean. Along the way it reads the screen model, the
 * shared CacheRun state and CacheHistory. The second test gives CacheCleanerRules a flat node list
 * and checks which button it accepts.
 */
package app.iso.gk.tools

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityManager
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.CacheCleanerActivity
import app.iso.gk.utils.NavigationCustomization
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.cache.CacheCleanerRules
import app.iso.gk.cache.CacheCleanerService
import app.iso.gk.cache.CacheHistory
import app.iso.gk.cache.CacheRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CacheCleanerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A launchable app, by default "com.example.maps" holding 5 MB of cache. */
    private fun installMaps(pkg: String = "com.example.maps", cacheBytes: Long = 5_000_000L) {
        // The storageUuid here and the stats key below both use UUID_DEFAULT, so a lookup by the
        // app's volume meets the registered stats.
        val info = ApplicationInfo().apply { packageName = pkg; enabled = true; storageUuid = StorageManager.UUID_DEFAULT }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
        // A MAIN/LAUNCHER entry is what makes the package launchable, as the doc comment promises.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = info.packageName; name = "Main"; applicationInfo = info } })
        // StorageStats has no public constructor or setters, so reflection builds one with only
        // cacheBytes filled in.
        val stats = ReflectionHelpers.callConstructor(StorageStats::class.java)
        ReflectionHelpers.setField(stats, "cacheBytes", cacheBytes)
        // The entry is keyed by volume, package and this process's user.
        shadowOf(app.getSystemService(StorageStatsManager::class.java)).addStorageStats(StorageManager.UUID_DEFAULT, info.packageName, Process.myUserHandle(), stats)
    }

    @Test
    fun listsAppCachesAndCleansTheSelectionThroughAppInfo() {
        installMaps()
        // The second app has 0 cache bytes; the test checks below that it stays off the list.
        installMaps("com.example.notes", 0L)
        // Usage access and the cleaner's accessibility service, both turned on by the user earlier.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val info = AccessibilityServiceInfo()
        // The enabled list is read through each info's resolve info, so the private mResolveInfo
        // names this package and the cleaner service.
        ReflectionHelpers.setField(info, "mResolveInfo", ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = CacheCleanerService::class.java.name } })
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
        val service = Robolectric.setupService(CacheCleanerService::class.java)
        // onServiceConnected is called directly, as the system would on binding. The settings
        // screen opened during the clean is later read from this service's shadow.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Only albums, cache cleaner and settings are shown, so "Cache Cleaner" is a reachable
        // tab.
        NavigationCustomization.save(app, NavigationCustomization.getDefaultArrangement().copy(shown = setOf(R.id.albumsFragment, R.id.toolsCacheCleaner, R.id.bottomSettings)))
        val main = FromStart.start()
        main.tap("Cache Cleaner")
        val screen = FromStart.next(main, CacheCleanerActivity::class.java)
        // This waits for the list to load; the 1 matches the single app that holds cache.
        await { screen.takeIf { "Clean 1" in it.onScreen() } }
        assertEquals(5_000_000L, screen.model.state.value.apps.single { it.packageName == "com.example.maps" }.bytes)
        // An app with no cache to clear is not listed.
        assertTrue(screen.model.state.value.apps.none { it.packageName == "com.example.notes" })
        screen.tap("Clean 1")
        // CacheRun is process-wide state, read here without going through the screen.
        assertTrue(CacheRun.state.value.running)
        val opened = shadowOf(service).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The clean opens the app-details settings of the selected package, with data
        // "package:com.example.maps".
        assertEquals("package:com.example.maps", opened.dataString)
        // The selection cannot change under a running clean.
        screen.model.toggle("com.example.maps")
        // The toggle is ignored during the run, so the package is still selected.
        assertTrue("com.example.maps" in screen.model.state.value.selected)
        screen.tap("Stop")
        assertFalse(CacheRun.state.value.running)
        // Stopping is recorded in CacheHistory, whose latest entry carries this label.
        assertEquals("Stopped by you", CacheHistory(app).latest()!!.label)
    }

    @Test
    fun clearCacheButtonMustHoldOnlyTheCacheLabel() {
        // The first set holds the accepted cache label, the second the storage word that must not
        // share its button.
        val labels = CacheCleanerRules.Labels(setOf("clear cache"), setOf("storage"))
        // Parent is an index into the list, -1 for the root; the fourth argument is fixed true and
        // the children empty.
        fun node(parent: Int, text: String, clickable: Boolean = false, role: String = "") =
            CacheCleanerRules.Node(parent, text, clickable, true, emptyList(), role)
        // Index 0 is the root, 1 a clickable Button under it, and 2 the label inside the button.
        // Match(1, true) names the button at 1, even though the label's spacing and case differ
        // from "clear cache".
        val button = listOf(node(-1, ""), node(0, "", true, "android.widget.Button"), node(1, "  Clear   CACHE "))
        assertEquals(CacheCleanerRules.Match(1, true), CacheCleanerRules.cacheButton(button, labels))
        // "Clear storage" next to the label inside the same button would wipe app data: refused.
        val mixed = button + node(1, "Clear storage")
        // A second text, "Clear storage", is added under the same button at index 1.
        assertNull(CacheCleanerRules.cacheButton(mixed, labels))
        // paceDelay(false) is pinned at 900.
        assertEquals(900L, CacheCleanerRules.paceDelay(false))
    }
}
