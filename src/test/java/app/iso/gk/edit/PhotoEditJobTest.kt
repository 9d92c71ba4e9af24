package app.iso.gk.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.node
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.ProgressCropActivity
import app.iso.gk.ui.edit.photo.StickerDialog
import app.iso.gk.utils.Data
import app.iso.gk.viewmodel.SaveImageViewModel
import ja.burhanrashid52.photoeditor.DrawingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Albums tab -> Camera -> long-press a photo -> Edit photo: a brush line (its left end erased), text,
 * emoji and a sticker, then rotate, flip, crop and a filter from the drawer at half strength, each a step
 * of the history; a further rotation undone; the copy saved from the save sheet shows the edits.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditJobTest {
    @Test
    fun eachToolUndoAndSave() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("photo.jpg", "color=c=0xa0d0f0:size=320x240")), "Edit photo")
        val editor = FromStart.next(main, PhotoEditActivity::class.java)
        // A tool that changed nothing would add no step: the history skips a render equal to the last.
        fun step(n: Int): Bitmap = BitmapFactory.decodeFile(FromStart.await { editor.photoHistory.takeIf { it.size == n } }.last())
        step(1)
        editor.tap("Brush")
        (editor.supportFragmentManager.findFragmentByTag("brush") as DialogFragment).dismiss()
        // The photo fills the drawing view: a line at a fifth of its height, the eraser over its left end.
        val drawing = (editor.binding.photoEditorView as ViewGroup).let { v -> (0 until v.childCount).map(v::getChildAt) }.filterIsInstance<DrawingView>().single()
        EditorRun.drag(drawing, 0.05f, 0.2f, 0.5f, 0.2f)
        editor.tap("Eraser")
        EditorRun.drag(drawing, 0.05f, 0.2f, 0.1f, 0.2f)
        editor.tap("Text")
        editor.type("Hi")
        editor.tap("Done")
        val text = step(2)
        assertEquals(Color.RED, text.at(0.4f, 0.2f))
        assertEquals(text.at(0.9f, 0.2f), text.at(0.1f, 0.2f))
        val middle = IntArray(text.width * text.height / 25).also { text.getPixels(it, 0, text.width / 5, 2 * text.width / 5, 2 * text.height / 5, text.width / 5, text.height / 5) }
        assertTrue(Color.RED in middle)
        editor.tap("Emoji")
        editor.tap("\uD83D\uDE00")
        step(3)
        editor.tap("Stickers")
        // The sticker grid's tiles (Glide images, sized by the dialog) have no size under Robolectric: the tile's click.
        (editor.supportFragmentManager.findFragmentByTag("sticker") as StickerDialog).onStickerClicked(Data.stickers[0])
        val stuck = step(4)
        editor.tap("Rotate")
        val rotated = step(5)
        assertEquals(listOf(stuck.height, stuck.width), listOf(rotated.width, rotated.height).map { it + 1 })
        assertEquals(Color.RED, rotated.at(0.8f, 0.4f))
        editor.tap("Flip horizontally")
        val flipped = step(6)
        assertEquals(Color.RED, flipped.at(0.2f, 0.4f))
        editor.tap("Crop")
        val crop = FromStart.next(editor, ProgressCropActivity::class.java)
        val cropTap = FromStart.await { crop.onScreen()["Crop"] }
        val frame = (crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)
        frame.draw(Canvas(Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)))
        // The frame's bottom-right corner dragged to the middle: the top-left quarter stays.
        val scale = minOf(frame.width / flipped.width.toFloat(), frame.height / flipped.height.toFloat())
        EditorRun.drag(frame, (1 + flipped.width * scale / frame.width) / 2, (1 + flipped.height * scale / frame.height) / 2, 0.5f, 0.5f)
        cropTap()
        FromStart.await { shadowOf(crop).resultIntent }
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val cropped = step(7)
        // Each render of the editor (PhotoEditor's trim of transparent edges) drops a column and a row;
        // the crop's input is a render of the flipped step.
        assertEquals(listOf(flipped.width / 2, flipped.height / 2), listOf(cropped.width + 1, cropped.height + 1))
        editor.tap("Filters")
        // The filter drawer: Saturation, then its strength slid to 0.5 (half the photo's colour).
        FromStart.await { editor.onScreen()["Saturation"] }()
        FromStart.idle()
        step(8)
        editor.node("Filter strength").config[SemanticsActions.SetProgress].action!!(5f)
        val filtered = step(9)
        editor.tap("Rotate")
        step(10)
        editor.tap("Undo")
        editor.tap("Save")
        editor.tap("Save copy")
        val saves = ViewModelProvider(editor)[SaveImageViewModel::class.java]
        assertEquals(true, FromStart.await { saves.saveImage.value })
        val saved = editor.contentResolver.openInputStream(saves.savedUri!!)!!.use { BitmapFactory.decodeStream(it) }
        // Cropped, not rotated again; the photo's blue-red spread (80) halved; the red brush line where the crop moved it.
        assertEquals(listOf(filtered.width, filtered.height), listOf(saved.width + 1, saved.height + 1))
        val photo = saved.at(0.4f, 0.2f)
        assertEquals(40f, (Color.blue(photo) - Color.red(photo)).toFloat(), 8f)
        assertTrue(Color.green(saved.at(0.4f, 0.8f)) + 60 < Color.green(photo))
    }

    /** A drawing dialog open while the screen turns comes back on the new screen, and what it adds lands in the new editor. */
    @Test
    fun dialogsOutliveRotation() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("photo.jpg")), "Edit photo")
        val screen = Robolectric.buildActivity(PhotoEditActivity::class.java, FromStart.await { shadowOf(main).nextStartedActivity }).setup()
        mapOf<String, PhotoEditActivity.() -> Unit>(
            "Brush" to { (supportFragmentManager.findFragmentByTag("brush") as DialogFragment).dismiss() },
            "Text" to { type("Hi"); tap("Done") },
            "Emoji" to { tap("\uD83D\uDE00") },
            "Stickers" to { (supportFragmentManager.findFragmentByTag("sticker") as StickerDialog).onStickerClicked(Data.stickers[0]) },
        ).forEach { (tool, use) ->
            screen.get().tap(tool)
            val editor = screen.recreate().get()
            FromStart.await { editor.photoHistory.takeIf { it.size == 1 } }
            editor.use()
            FromStart.await<Any> { editor.photoHistory.takeIf { it.size == if (tool == "Brush") 1 else 2 } }
        }
    }

    private fun Bitmap.at(x: Float, y: Float) = getPixel((x * width).toInt(), (y * height).toInt())
}
