package app.iso.gk.startup

import android.app.Application
import android.content.Context
import app.iso.gk.main.App
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.storage
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

/** App start: a first start, then a start of the process after an album rename was cut off. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartRecoveryTest {
    @Test
    fun startAfterAnInterruptedAlbumRenameFinishesIt() {
        val first = FromStart.start()
        // The rename was confirmed and the folder already carries its new name when the process died.
        File(storage, "DCIM/Trip 2026").mkdirs()
        val record = File(first.filesDir, "album-rename-recovery.json")
        record.writeText(
            JSONObject().put("version", 1).put("old", File(storage, "DCIM/Trip").path).put("next", File(storage, "DCIM/Trip 2026").path)
                .put("confirmed", true).put("sourceUri", JSONObject.NULL).put("targetUri", JSONObject.NULL).put("identity", JSONObject.NULL).toString(),
        )
        // The process starts again: Android creates the App and calls onCreate.
        val base = (first.application as Application).baseContext
        val restarted = App()
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, restarted, "attach", ClassParameter.from(Context::class.java, base))
        restarted.onCreate()
        FromStart.await { (!record.exists()).takeIf { it } }
        assertTrue(File(storage, "DCIM/Trip 2026").isDirectory)
    }
}
