package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.lifecycleScope
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.TrimTimeSheet
import app.iso.gk.utils.EditorBackgroundWork
import app.obvoto.shared.screens.TextCompositionTiming
import app.obvoto.shared.screens.TextTimingBoundary
import app.obvoto.shared.screens.TextTimingCards
import app.obvoto.shared.screens.TextTimingRange
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Timed text over a video or a photo (`pip_base`, `pip_base_video`): one or more sections, each
 * with its script shown whole or word by word, its time range, look, motion and placement. Saving
 * renders the text into a copy that goes back as `pip_result` / `pip_result_video`.
 */
class TextCompositionActivity : ThemedActivity() {
    /** One block of text and how it shows. */
    private data class TextSection(
        var script: String = "",
        var startMs: Long = 0L,
        var endMs: Long = 0L,
        var wordMode: Boolean = false,
        var look: TextLook = TextLook.CLASSIC,
        var motion: TextMotion = TextMotion.STILL,
        var vertical: Float = 0.85f,
    )

    lateinit var source: String
    var video = false
    var width = 0
    var height = 0
    var duration = 1L
    var processing = false
        private set
    lateinit var progress: ProgressBar
    lateinit var status: TextView
    lateinit var backgroundWork: EditorBackgroundWork
    private lateinit var preview: ImageView
    private lateinit var sectionLabel: TextView
    private val sections = mutableListOf(TextSection())
    private var selected = 0
    private var frame: Bitmap? = null
    private var closeTimeSheet: (() -> Unit)? = null
    private val script = mutableStateOf(TextFieldValue())
    private val timing = mutableStateOf(TextCompositionTiming(0L, 1L, 1L))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = intent.getStringExtra("pip_base") ?: return finish()
        video = intent.getBooleanExtra("pip_base_video", false)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }
        status = TextView(this)
        preview = ImageView(this).apply { adjustViewBounds = true }
        sectionLabel = TextView(this)
        val surface = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply { addView(surface) }
        val words = button("Words / lines") { section().wordMode = !section().wordMode; refresh() }
        val look = button("Look") { section().look = TextLook.entries[(section().look.ordinal + 1) % TextLook.entries.size]; refresh() }
        val motion = button("Motion") { section().motion = TextMotion.entries[(section().motion.ordinal + 1) % TextMotion.entries.size]; refresh() }
        val place = button("Move") { section().vertical = if (section().vertical > 0.6f) 0.5f else if (section().vertical > 0.3f) 0.1f else 0.85f; refresh() }
        val add = button("Add text") {
            sections += TextSection(startMs = 0L, endMs = duration)
            TextCompositionActivitySelectSection(this).invoke(sections.lastIndex)
        }
        val next = button("Next text") { TextCompositionActivitySelectSection(this).invoke((selected + 1) % sections.size) }
        val save = button("Save") { export() }
        val editor = ComposeView(this).apply {
            setContent {
                Column {
                    BasicTextField(script.value, TextCompositionActivityEditScript(this@TextCompositionActivity), textStyle = TextStyle(fontSize = androidx.compose.ui.unit.TextUnit(18f, androidx.compose.ui.unit.TextUnitType.Sp)))
                    if (video) {
                        TextTimingCards(timing.value, Color.LightGray, TextStyle.Default, ClockLabelFunction(this@TextCompositionActivity),
                            { boundary -> TimeSheetToggle(boundary == TextTimingBoundary.START, this@TextCompositionActivity).invoke(true) },
                            { boundary -> adjustTimingRange(boundary, if (boundary == TextTimingBoundary.START) 0L else duration) })
                        TextTimingRange(timing.value, !processing, TextStyle.Default, Color(0xFF3F51B5), TextCompositionActivityClockLabel(this@TextCompositionActivity),
                            onAdjustment = TextCompositionActivityAdjustTimingRange(this@TextCompositionActivity), onAdjustmentFinished = { refresh() })
                    }
                }
            }
        }
        val toolbar = listOf(words, look, motion, place, add, next, save)
        val rows = listOf(toolbar.take(4), toolbar.drop(4)).map { row -> LinearLayout(this).apply { row.forEach { addView(it) } } }
        listOf(preview, sectionLabel, editor, rows[0], rows[1], progress, status).forEach(surface::addView)
        setContentView(FrameLayout(this).apply { addView(scroll) })
        val density = resources.displayMetrics.density
        TextCompositionLayoutCallback(this, scroll, next, add, surface, toolbar, listOf("S" to 14f, "M" to 18f),
            (14 * density).toInt(), (12 * density).toInt(), (8 * density).toInt(), (16 * density).toInt()).invoke()
        backgroundWork = EditorBackgroundWork(this, { processing }, { status.text.toString() }, { progress.progress })
        setProcessing(true)
        status.text = "Preparing…"
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    readSourceSize()
                    frame = if (video) MediaMetadataRetriever().run {
                        try { setDataSource(source); getFrameAtTime(0) } finally { release() }
                    } else BitmapFactory.decodeFile(source)
                }
                if (!video) duration = 1L
                sections.forEach { it.endMs = duration }
                status.text = ""
                setProcessing(false)
                TextCompositionActivitySelectSection(this@TextCompositionActivity).invoke(0)
            } catch (error: Exception) {
                setProcessing(false)
                status.text = "Unable to open media"
            }
        }
    }

    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { if (!processing) action() }
    }

    private fun section() = sections[selected]

    fun clockLabel(time: Long): String {
        val seconds = time / 1000.0
        return String.format(Locale.US, "%d:%04.1f", (seconds / 60).toInt(), seconds % 60)
    }

    fun adjustTimingRange(boundary: TextTimingBoundary, time: Long) {
        val current = section()
        if (boundary == TextTimingBoundary.START) current.startMs = time.coerceIn(0L, current.endMs - 1)
        else current.endMs = time.coerceIn(current.startMs + 1, duration)
        timing.value = TextCompositionTiming(current.startMs, current.endMs, duration)
    }

    fun editScript(value: TextFieldValue) {
        if (value.text.length > 1_000) return
        script.value = value
        section().script = value.text
        refresh()
    }

    fun selectSection(index: Int) {
        selected = index.coerceIn(0, sections.lastIndex)
        script.value = TextFieldValue(section().script)
        timing.value = TextCompositionTiming(section().startMs, section().endMs, duration)
        refresh()
    }

    /** Sizes the controls for the screen: labels, corners, panel padding and margins. */
    fun layoutControls(
        scrollView: ScrollView, skipControl: TextView, shareControl: TextView, surface: LinearLayout,
        toolbarButtons: List<TextView>, quickSize: List<Pair<String, Float>>, labelSize: Int,
        backgroundCorner: Int, panel: Int, dialogMargin: Int,
    ): Any? {
        surface.setPadding(panel, panel, panel, panel)
        scrollView.clipToPadding = false
        val textSize = quickSize.last().second.coerceAtMost(labelSize.toFloat())
        (toolbarButtons + skipControl + shareControl).distinct().forEach {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.coerceAtLeast(labelSize.toFloat()))
            (it.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = backgroundCorner
        }
        (status.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = dialogMargin
        return null
    }

    fun setProcessing(value: Boolean) {
        processing = value
        progress.visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun timeline(section: TextSection) =
        TextTimeline(section.script, section.startMs, section.endMs.coerceAtLeast(section.startMs + 1), 2.5, section.wordMode)

    private fun artwork(section: TextSection) =
        TextArtwork.forTimeline(timeline(section), width, height / 3, height / 12f, 0xFFFFFFFF.toInt(), section.look)

    private fun refresh() {
        sectionLabel.text = "Text ${selected + 1} of ${sections.size} · ${section().look.label} · ${section().motion.label} · " +
            if (section().wordMode) "word by word" else "whole text"
        val base = frame ?: return
        if (width <= 0 || height <= 0) return
        val output = base.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(output)
        val scaleX = output.width / width.toFloat()
        val scaleY = output.height / height.toFloat()
        sections.filter { it.script.isNotBlank() }.forEach { section ->
            val art = artwork(section)
            val overlay = art.bitmap(timeline(section).cues().firstOrNull()?.text)
            canvas.save()
            canvas.scale(scaleX, scaleY)
            canvas.drawBitmap(overlay, (width - art.width) * 0.5f, (height - art.height) * section.vertical, null)
            canvas.restore()
            overlay.recycle()
        }
        preview.setImageBitmap(output)
    }

    /** Opens or closes the numeric editor of the selected section's start or end. */
    internal fun toggleTimeSheet(start: Boolean, on: Boolean) {
        closeTimeSheet?.invoke()
        closeTimeSheet = null
        if (!on || !video) return
        closeTimeSheet = TrimTimeSheet.show(
            this, window.decorView as ViewGroup, if (start) "Text start" else "Text end",
            "textTimeSheet", { if (start) section().startMs else section().endMs },
            { if (start) 0L to section().endMs - 1 else section().startMs + 1 to duration },
            { position, forward, low, high -> (position + if (forward) 500 else -500).coerceIn(low, high) },
            { adjustTimingRange(if (start) TextTimingBoundary.START else TextTimingBoundary.END, it) },
            { closeTimeSheet = null; refresh() },
        )
    }

    private fun export() {
        val written = sections.filter { it.script.isNotBlank() }
        if (written.isEmpty()) {
            status.text = "Type some text first"
            return
        }
        setProcessing(true)
        status.text = "Applying text…"
        progress.progress = 0
        lifecycleScope.launch {
            val exportSections = written.map {
                TextCompositionExport.Section(timeline(it), artwork(it), 0.5f, it.vertical, it.motion)
            }
            val first = written.first()
            runExport(video, exportSections, artwork(first), timeline(first), 0.5f, first.vertical)
        }
    }
}

/** Shows ([on]) or hides the time sheet for the start or the end of the selected text. */
internal fun timeSheetChange(start: Boolean, activity: TextCompositionActivity, on: Boolean) =
    activity.toggleTimeSheet(start, on)
