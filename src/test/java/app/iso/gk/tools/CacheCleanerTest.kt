package app.iso.gk.tools

import android.app.Application
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.cache.CacheCleanerRules
import app.iso.gk.cache.CacheCleanerService
import app.iso.gk.cache.CacheCleanerViewModel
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CacheCleanerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A launchable app "com.example.maps" holding 5 MB of cache. */
    private fun installMaps() {
        val info = ApplicationInfo().apply { packageName = "com.example.maps"; enabled = true; storageUuid = StorageManager.UUID_DEFAULT }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = info.packageName; name = "Main"; applicationInfo = info } })
        val stats = ReflectionHelpers.callConstructor(StorageStats::class.java)
        ReflectionHelpers.setField(stats, "cacheBytes", 5_000_000L)
        shadowOf(app.getSystemService(StorageStatsManager::class.java)).addStorageStats(StorageManager.UUID_DEFAULT, info.packageName, Process.myUserHandle(), stats)
    }

    @Test
    fun listsAppCachesAndCleansTheSelectionThroughAppInfo() {
        installMaps()
        val model = CacheCleanerViewModel(app)
        model.refresh()
        ShadowLooper.idleMainLooper()
        while (model.state.value.scanning) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        val maps = model.state.value.apps.single { it.packageName == "com.example.maps" }
        assertEquals(5_000_000L, maps.bytes)
        assertTrue("first load selects every app with a cache", "com.example.maps" in model.state.value.selected)

        val service = Robolectric.setupService(CacheCleanerService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        service.startQueue(listOf(maps.packageName to maps.label))
        assertTrue(CacheRun.state.value.running)
        val opened = shadowOf(service).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:com.example.maps", opened.dataString)
        // The selection cannot change under a running clean.
        model.toggle("com.example.maps")
        assertTrue("com.example.maps" in model.state.value.selected)
        CacheRun.stop()
        assertFalse(CacheRun.state.value.running)
        assertEquals("Stopped by you", CacheHistory(app).latest()!!.label)
    }

    @Test
    fun clearCacheButtonMustHoldOnlyTheCacheLabel() {
        val labels = CacheCleanerRules.Labels(setOf("clear cache"), setOf("storage"))
        fun node(parent: Int, text: String, clickable: Boolean = false, role: String = "") =
            CacheCleanerRules.Node(parent, text, clickable, true, emptyList(), role)
        val button = listOf(node(-1, ""), node(0, "", true, "android.widget.Button"), node(1, "  Clear   CACHE "))
        assertEquals(CacheCleanerRules.Match(1, true), CacheCleanerRules.cacheButton(button, labels))
        // "Clear storage" next to the label inside the same button would wipe app data: refused.
        val mixed = button + node(1, "Clear storage")
        assertNull(CacheCleanerRules.cacheButton(mixed, labels))
        assertEquals(900L, CacheCleanerRules.paceDelay(false))
    }
}
