/*
 * Launches one app activity inside Robolectric and reports what it shows. start() prepares the
 * device with media permissions and sample files, builds an intent from system properties and
 * resolves it to an activity class that can be loaded. It then sets the activity up and runs the
 * main looper before reading its window. printView walks the decor view depth first and hands any
 * Compose root to printNode, so views and semantics nodes share one indented listing; the same
 * decor view is then drawn into the saved bitmap.
 */
package app.iso.gk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.TestMediaStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command, not a test: creates the application as Android does, launches the
 * launcher activity (or -Dstart.activity=CLASS, -Dstart.action=ACTION, -Dstart.extras=k=v,k2=v2),
 * prints the texts and controls on screen (views and Compose semantics) and saves
 * target/start/screen.png. Surefire runs it only when named with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartProgram {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        println("start: application ${app.javaClass.name}")
        // The user has granted media access, and the device holds a few photos and a video
        // (-Dstart.media=0 starts with an empty MediaStore).
        shadowOf(app).grantPermissions(*MEDIA_PERMISSIONS)
        val store = TestMediaStore.install()
        val storage = android.os.Environment.getExternalStorageDirectory()
        // The count comes from start.media and falls back to 3 when it is absent or not a number;
        // 0 or a negative count adds nothing. Index i cycles through SAMPLES and prefixes the
        // name, so start.media=5 adds 0_beach.jpg through 4_screen.jpg, and the prefix keeps
        // repeats distinct.
        repeat(System.getProperty("start.media")?.toIntOrNull() ?: 3) { i ->
            val (folder, name, type) = SAMPLES[i % SAMPLES.size]
            store.add(File(storage, "$folder/${i}_$name"), type, if (type == TestMediaStore.VIDEO) "video/mp4" else "image/jpeg")
        }
        // A start.activity that begins with a dot is appended to the fixed prefix app.iso.gk, so
        // .ui.MainActivity becomes app.iso.gk.ui.MainActivity. Without it, the intent uses
        // start.action (default MAIN) plus the launcher category, limited to this package.
        val intent = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(app, if (it.startsWith(".")) "app.iso.gk" + it else it) }
            ?: Intent(System.getProperty("start.action")?.takeIf { it.isNotBlank() } ?: Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Pairs are split at the first '=', so a=b=c gives key a and value b=c. Pieces without '='
        // are dropped, values cannot hold commas, and every value is put as a String.
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        // An explicit intent names its class directly; otherwise the package manager's first match
        // is used, and having none is an error.
        val wanted = intent.component?.className
            ?: app.packageManager.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo?.name
            ?: error("no activity answers $intent")
        fun built(name: String) = runCatching { Class.forName(name) }.isSuccess
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
            .activities.orEmpty().map { it.name }
        // If the wanted class cannot be loaded, the first declared activity that can is opened
        // instead; if none loads, the run prints why and returns without failing.
        val target = if (built(wanted)) wanted else declared.firstOrNull(::built).also {
            println("start: $wanted is not built yet; " + (it?.let { "opening $it instead" } ?: "no activity of the app is built yet"))
        } ?: return
        intent.setClassName(app, target)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target) as Class<out Activity>
        println("start: launching $target")
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Advances the paused main looper by 3 s of simulated time, so posted and delayed work up
        // to then runs before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val root = activity.window.decorView
        printView(root, 0)
        val dir = File("target/start").apply { mkdirs() }
        // Sizes below 1 are raised to 1, because a bitmap with zero width or height cannot be
        // created.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(dir, "screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screen saved to ${png.absolutePath}")
    }

    private companion object {
        val MEDIA_PERMISSIONS = arrayOf(
            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
        )
        val SAMPLES = listOf(
            Triple("DCIM/Camera", "beach.jpg", TestMediaStore.IMAGE),
            Triple("Pictures/Screenshots", "screen.jpg", TestMediaStore.IMAGE),
            Triple("DCIM/Camera", "clip.mp4", TestMediaStore.VIDEO),
        )
    }

    /**
     * Hidden and gone views are skipped together with their subtrees. A line reads like TextView
     * #title "Hello" clickable. The id name is looked up only for positive ids, and runCatching
     * drops ids that have no resource entry.
     */
    private fun printView(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        val label = listOfNotNull(
            view.javaClass.simpleName, id?.let { "#$it" }, text?.let { "\"$it\"" },
            view.contentDescription?.let { "[$it]" }, "clickable".takeIf { view.isClickable },
        ).joinToString(" ")
        println("  ".repeat(depth) + label)
        // A Compose host prints its semantics tree one level deeper, before its child views.
        if (view is RootForTest) printNode(view.semanticsOwner.rootSemanticsNode, depth + 1)
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), depth + 1)
    }

    /**
     * A node that has none of the listed properties prints nothing, but its children are still
     * visited one level deeper.
     */
    private fun printNode(node: SemanticsNode, depth: Int) {
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Role)?.toString(),
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "edit \"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.TestTag)?.let { "tag=$it" },
            "clickable".takeIf { c.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) },
        )
        if (parts.isNotEmpty()) println("  ".repeat(depth) + "compose " + parts.joinToString(" "))
        node.children.forEach { printNode(it, depth + 1) }
    }
}
