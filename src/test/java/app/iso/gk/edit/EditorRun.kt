package app.iso.gk.edit

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.TestMediaStore
import app.iso.gk.model.MediaItemObj
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** What the editor job tests share: media on the device and the user's taps. */
object EditorRun {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: TestMediaStore by lazy {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        TestMediaStore.install()
    }

    /** A clip or photo made by ffmpeg under DCIM/Camera and indexed in MediaStore, as the library lists it. */
    fun media(name: String, source: String = "testsrc=size=160x120:rate=10:duration=2"): MediaItemObj {
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/$name").apply { parentFile?.mkdirs() }
        val video = name.endsWith(".mp4")
        val args = if (video) arrayOf("-f", "lavfi", "-i", source, "-pix_fmt", "yuv420p", "-y", file.path)
        else arrayOf("-f", "lavfi", "-i", source, "-frames:v", "1", "-y", file.path)
        assertTrue(ReturnCode.isSuccess(FFmpegKit.executeWithArguments(args).returnCode))
        val type = if (video) TestMediaStore.VIDEO else TestMediaStore.IMAGE
        val mime = if (video) "video/mp4" else "image/jpeg"
        if (video) describe(file)
        val id = store.add(file, type, mime, duration = if (video) 2000 else 0)
        val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
        return MediaItemObj(id, uri, name, "Camera", file.parent, file.length(), type, mime, if (video) 2000 else 0)
    }

    /** The screen the user selects media on (a bare activity until MainActivity starts under Robolectric). */
    fun host(): FragmentActivity {
        store.hashCode() // the device's storage and MediaStore come first
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** The activity [from] started last, created and shown as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> opened(from: Activity): T {
        idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /** Robolectric's media retriever knows nothing by itself: it is told what ffprobe reads from [file]. */
    fun describe(file: File) {
        val (width, height, seconds) = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "stream=width,height:format=duration", "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readLines()
            .flatMap { it.split(',') }.filter { it.isNotBlank() }
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width)
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height)
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, (seconds.toDouble() * 1000).toLong().toString())
    }

    /** Seconds of media in [file], read by ffprobe. */
    fun duration(file: File): Double = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

    /** Runs the main looper until [done] holds (background ffmpeg work posts back to it). */
    fun idleUntil(seconds: Int = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
    }

    /** Clicks the plain view labelled [label] under [root]. */
    fun click(root: View, label: String) {
        val found = ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
        checkNotNull(found.firstOrNull { it.isEnabled }) { "no enabled \"$label\"" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the Compose control whose text or description is [label] anywhere under [root]. */
    fun tap(root: View, label: String) {
        fun find(node: SemanticsNode): SemanticsNode? {
            val c = node.config
            val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if ((label in texts || label.isEmpty() && c.contains(SemanticsProperties.EditableText)) &&
                c.contains(if (label.isEmpty()) SemanticsActions.SetText else SemanticsActions.OnClick)) return node
            return node.children.firstNotNullOfOrNull(::find)
        }
        fun search(view: View): SemanticsNode? = (view as? RootForTest)?.let { find(it.semanticsOwner.rootSemanticsNode) }
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { search(g.getChildAt(it)) } }
        shadowOf(Looper.getMainLooper()).idle()
        val node = checkNotNull(search(root)) { "no control \"$label\" on screen" }
        if (label.isEmpty()) node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(typed))
        else node.config[SemanticsActions.OnClick].action?.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var typed = ""

    /** Types [text] into the first text field under [root]. */
    fun type(root: View, text: String) { typed = text; tap(root, "") }
}
