/*
 * Edits timed text over one photo or video and shows it live on a preview. The media is read off
 * the main thread first, because its size and duration set each section's default end and font
 * size. Every change to the mutable `sections` list goes through `edit`, which saves an undo
 * snapshot, and then `refresh`, which redraws the preview and bumps `version` so the Compose
 * controls recompose. Drags on the outline and changes from the sheets write straight into the
 * selected section. Saving passes the sections with text to `runExport`.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.TrimTimeSheet
import app.iso.gk.utils.EditorBackgroundWork
import app.obvoto.shared.screens.CaptionControlsPlacement
import app.obvoto.shared.screens.TextCaptionControls
import app.obvoto.shared.screens.TextCompositionTiming
import app.obvoto.shared.screens.TextEditorHeader
import app.obvoto.shared.screens.TextEditorHistory
import app.obvoto.shared.screens.TextEffectOption
import app.obvoto.shared.screens.TextEffectsContent
import app.obvoto.shared.screens.TextPreviewPlayButton
import app.obvoto.shared.screens.TextPreviewPosition
import app.obvoto.shared.screens.TextPreviewSpeed
import app.obvoto.shared.screens.TextPreviewTimeline
import app.obvoto.shared.screens.TextScriptInput
import app.obvoto.shared.screens.TextSectionSelection
import app.obvoto.shared.screens.TextSectionsBar
import app.obvoto.shared.screens.TextTimingBoundary
import app.obvoto.shared.screens.TextTimingCards
import app.obvoto.shared.screens.TextTimingRange
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Timed text over a video or a photo (`pip_base`, `pip_base_video`): one or more sections, each
 * with its script shown whole or word by word at its rate, its time range, look, motion, size and
 * placement (dragged and resized on the preview), with undo and redo. Saving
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
        var horizontal: Float = 0.5f,
        var rate: Double = 2.5,
        /** Font size in source pixels. */
        var size: Float = 0f,
    )

    /**
     * Path of the media to edit, from the `pip_base` extra; the activity finishes without it.
     */
    lateinit var source: String
    var video = false
    /**
     * Source size in pixels. Section sizes, positions and the preview scale are all measured in
     * it, so it stays 0 until the media has been read.
     */
    var width = 0
    var height = 0
    /**
     * Length of the media in ms. For a photo it is forced to 1, so every section spans 0 to 1.
     */
    var duration = 1L
    /**
     * While true, buttons, drags, undo and redo are ignored and the kit controls are disabled.
     */
    var processing = false
        private set
    lateinit var progress: ProgressBar
    lateinit var status: TextView
    lateinit var backgroundWork: EditorBackgroundWork
    private lateinit var preview: ImageView
    private lateinit var sectionLabel: TextView
    private lateinit var outline: FrameLayout
    /**
     * Never empty: removing a section keeps `selected` in range, and reset puts back one new
     * section.
     */
    private val sections = mutableListOf(TextSection())
    private var selected = 0
    /**
     * Last decoded frame, scaled onto the source size; the text is drawn over a copy of it.
     */
    private var frame: Bitmap? = null
    /**
     * Closes the open time sheet; null when none is shown.
     */
    private var closeTimeSheet: (() -> Unit)? = null
    private val script = mutableStateOf(TextFieldValue())
    private val timing = mutableStateOf(TextCompositionTiming(0L, 1L, 1L))
    /** Bumped on each refresh, so the kit controls read the sections again. */
    private val version = mutableIntStateOf(0)
    /**
     * Each undo or redo step is a full snapshot of copied sections, because sections are mutated
     * in place.
     */
    private val undoSteps = mutableListOf<List<TextSection>>()
    private val redoSteps = mutableListOf<List<TextSection>>()
    /** What the last edit changed; the next edit of the same kind joins its undo step. */
    private var lastEdit = ""
    private val focus = mutableStateOf(false)
    /** The open effects panel: false for look and size, true for motion, null for none. */
    private val effects = mutableStateOf<Boolean?>(null)
    /**
     * Preview time in ms, kept between 0 and `duration`.
     */
    private val position = mutableLongStateOf(0L)
    private val playing = mutableStateOf(false)
    private val speed = mutableFloatStateOf(1f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `return finish()` leaves onCreate before any view is built.
        source = intent.getStringExtra("pip_base") ?: return finish()
        video = intent.getBooleanExtra("pip_base_video", false)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }
        status = TextView(this)
        preview = ImageView(this).apply { adjustViewBounds = true }
        sectionLabel = TextView(this)
        val surface = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply { addView(surface) }
        val density = resources.displayMetrics.density
        outline = FrameLayout(this).apply {
            background = TextSelectionOutline(density)
            // The frame drags the text, and its corner handle resizes it.
            setOnTouchListener(drag(false))
            addView(TextResizeHandle(this@TextCompositionActivity).apply { setOnTouchListener(drag(true)) },
                FrameLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt(), Gravity.BOTTOM or Gravity.END))
        }
        val stage = FrameLayout(this).apply {
            addView(preview)
            addView(outline, FrameLayout.LayoutParams(0, 0))
            // Every stage layout places the outline again, because the preview's width sets the
            // scale.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeOutline() }
        }
        val look = button("Look") { effects.value = false }
        val motion = button("Motion") { effects.value = true }
        val style = TextStyle(color = Color.Black, fontSize = 14.sp)
        val surfaceColor = Color.White
        val panel = Color(0xFFE8EAF6)
        val accent = Color(0xFF3F51B5)
        val header = ComposeView(this).apply {
            setContent {
                // Reading `version` here makes this content recompose on each refresh, because
                // `sections` itself is not Compose state.
                version.intValue
                TextEditorHeader(false, video, !processing, TextEditorHistory(undoSteps.isNotEmpty(), redoSteps.isNotEmpty()), style, surfaceColor, panel, accent,
                        painterResource(R.drawable.ic_arrow_left), painterResource(R.drawable.ic_undo), painterResource(R.drawable.ic_redo), painterResource(R.drawable.ic_more_vert),
                        onBack = { finish() }, onUndo = { step(undoSteps, redoSteps) }, onRedo = { step(redoSteps, undoSteps) },
                        onReset = { edit("") { sections.clear(); sections += newSection(); selected = 0 }; selectSection(0) },
                        onPrimaryAction = { export() })
            }
        }
        val editor = ComposeView(this).apply {
            setContent {
                version.intValue
                val current = section()
                Column {
                    TextSectionsBar(TextSectionSelection(sections.size, selected), !processing, style, panel, accent, TextCompositionActivitySelectSection(this@TextCompositionActivity),
                        onAdd = { edit("") { sections += newSection() }; selectSection(sections.lastIndex); focus.value = true },
                        onRemove = { edit("") { sections.removeAt(selected); selected = selected.coerceAtMost(sections.lastIndex) }; selectSection(selected) })
                    TextScriptInput(script.value, !processing, focus.value, style, surfaceColor, accent, TextCompositionActivityEditScript(this@TextCompositionActivity)) { focus.value = false }
                    TextCaptionControls(CaptionControlsPlacement.ENTRY, current.wordMode, current.rate, !processing, style, surfaceColor, panel,
                        { on -> edit("") { section().wordMode = on } }, { step -> edit("rate$selected") { section().rate = (section().rate + step * 0.5).coerceIn(0.5, 10.0) } })
                    effects.value?.let { motionPanel ->
                        TextEffectsContent(motionPanel, (if (motionPanel) TextMotion.entries.map { it.label } else TextLook.entries.map { it.label }).map(::TextEffectOption),
                            if (motionPanel) current.motion.ordinal else current.look.ordinal, style, surfaceColor, panel, accent, current.size, selected + 1,
                            { index -> edit("") { if (motionPanel) section().motion = TextMotion.entries[index] else section().look = TextLook.entries[index] } },
                            { size -> edit("size$selected") { section().size = size.coerceAtLeast(1f) } }, { lastEdit = "" }, { effects.value = null })
                    }
                    if (video) {
                        TextPreviewTimeline(TextPreviewPosition(position.longValue, duration), !processing, ::clockLabel, style, accent) { seek(it) }
                        TextPreviewPlayButton(playing.value, painterResource(if (playing.value) R.drawable.ic_pause else R.drawable.ic_play), !processing) { play(!playing.value) }
                        TextPreviewSpeed(speed.floatValue, !processing, style, panel) { speed.floatValue = it.coerceIn(0.25f, 4f) }
                        TextTimingCards(timing.value, Color.LightGray, TextStyle.Default, ClockLabelFunction(this@TextCompositionActivity),
                            { boundary -> TimeSheetToggle(boundary == TextTimingBoundary.START, this@TextCompositionActivity).invoke(true) },
                            { boundary -> adjustTimingRange(boundary, position.longValue); refresh() })
                        TextTimingRange(timing.value, !processing, TextStyle.Default, Color(0xFF3F51B5), TextCompositionActivityClockLabel(this@TextCompositionActivity),
                            onAdjustment = TextCompositionActivityAdjustTimingRange(this@TextCompositionActivity), onAdjustmentFinished = { refresh() })
                    }
                }
            }
        }
        val toolbar = listOf(look, motion)
        val rows = listOf(LinearLayout(this).apply { toolbar.forEach { addView(it) } })
        listOf(header, stage, sectionLabel, editor, rows[0], progress, status).forEach(surface::addView)
        surface.setBackgroundColor(android.graphics.Color.WHITE)
        setContentView(FrameLayout(this).apply { addView(scroll) })
        TextCompositionLayoutCallback(this, scroll, look, motion, surface, toolbar, listOf("S" to 14f, "M" to 18f),
            (14 * density).toInt(), (12 * density).toInt(), (8 * density).toInt(), (16 * density).toInt()).invoke()
        // `EditorBackgroundWork` gets live readers of the processing flag, status text and
        // progress.
        backgroundWork = EditorBackgroundWork(this, { processing }, { status.text.toString() }, { progress.progress })
        setProcessing(true)
        status.text = "Preparing…"
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    readSourceSize()
                    frame = frameAt(0L)
                }
                // A photo has no timeline, so sections run from 0 to 1 ms.
                if (!video) duration = 1L
                // Defaults only known after the size is read: for example, a 1920 px high source
                // gives a 160 px font.
                sections.forEach { it.endMs = duration; it.size = height / 12f }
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
        // Clicks are dropped while processing rather than queued.
        setOnClickListener { if (!processing) action() }
    }

    private fun section() = sections[selected]

    /**
     * A new section spans the whole media and has the default font size.
     */
    private fun newSection() = TextSection(endMs = duration, size = height / 12f)

    /** Runs [change] as an undo step; a change of the same [kind] as the last one joins its step. */
    private fun edit(kind: String, change: () -> Unit) {
        // An empty kind always starts a new step. Typing "a" and then "ab" in section 0 are both
        // `script0`, so a single undo removes both.
        if (kind.isEmpty() || kind != lastEdit) {
            undoSteps += sections.map { it.copy() }
            redoSteps.clear()
        }
        lastEdit = kind
        change()
        refresh()
    }

    private fun step(from: MutableList<List<TextSection>>, to: MutableList<List<TextSection>>) {
        if (processing || from.isEmpty()) return
        // The current state goes onto the opposite stack, so undo and redo can take turns.
        to += sections.map { it.copy() }
        sections.clear()
        sections += from.removeAt(from.lastIndex).map { it.copy() }
        // Also clamps `selected` into the restored list and resets `lastEdit`, so the next edit
        // gets its own step.
        selectSection(selected)
    }

    private fun frameAt(time: Long): Bitmap? = if (video) MediaMetadataRetriever().run {
        // The retriever takes microseconds, hence `* 1000`. It is released even when reading
        // fails.
        try { setDataSource(source); getFrameAtTime(time * 1000) } finally { release() }
    } else BitmapFactory.decodeFile(source)

    /** Shows the video frame and the text at [time]. */
    private fun seek(time: Long) {
        position.longValue = time.coerceIn(0L, duration)
        lifecycleScope.launch {
            // If no frame is found at that time, the previous frame stays.
            frame = withContext(Dispatchers.IO) { frameAt(position.longValue) } ?: frame
            refresh()
        }
    }

    private fun play(on: Boolean) {
        playing.value = on
        if (on) lifecycleScope.launch {
            // Playing from the end starts again at 0.
            if (position.longValue >= duration) position.longValue = 0L
            while (playing.value && position.longValue < duration) {
                delay(200)
                // Each 200 ms tick moves the time by 200 × speed; at speed 2 that is 400 ms per
                // tick.
                seek(position.longValue + (200 * speed.floatValue).toLong())
            }
            playing.value = false
        }
    }

    /** Drags the selected text, or with [resize] its corner handle, over the preview. */
    private fun drag(resize: Boolean) = object : View.OnTouchListener {
        // Last raw touch point; deltas are measured from it.
        var last = 0f to 0f

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (processing) return false
            // A drag is one undo step. The snapshot is taken on touch down, and the parent scroll
            // view is stopped from taking the gesture.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) edit("") { view.parent.requestDisallowInterceptTouchEvent(true) }
            // Converts screen pixels to source pixels: with a 1080 px source shown 540 px wide,
            // scale is 0.5, so a 10 px move is 20 source px.
            val scale = preview.width / width.toFloat()
            val dx = (event.rawX - last.first) / scale
            val dy = (event.rawY - last.second) / scale
            // Updated on every event, including touch down, so the first move is measured from
            // where the finger landed.
            last = event.rawX to event.rawY
            if (event.actionMasked != MotionEvent.ACTION_MOVE) return true
            val current = section()
            val art = artwork(current)
            // The font grows by the ratio of the new text height to the old one: with height 100
            // and dy 20, the size is multiplied by 1.2, then kept within 1–385.
            if (resize) current.size = (current.size * (art.height + dy) / art.height).coerceIn(1f, 385f)
            else {
                // Positions are fractions of the free space. With 600 px free, a 60 px drag moves
                // the fraction by 0.1. The `coerceAtLeast(1)` avoids dividing by zero when the
                // text fills the width.
                current.horizontal = (current.horizontal + dx / (width - art.width).coerceAtLeast(1)).coerceIn(0f, 1f)
                current.vertical = (current.vertical + dy / (height - art.height).coerceAtLeast(1)).coerceIn(0f, 1f)
            }
            refresh()
            return true
        }
    }

    /** Puts the selection outline around the selected text on the preview. */
    private fun placeOutline() {
        val current = section()
        // Hidden before the size and layout are known, and for a section without text.
        if (width <= 0 || preview.width <= 0 || current.script.isBlank()) return run { outline.visibility = View.GONE }
        val art = artwork(current)
        val scale = preview.width / width.toFloat()
        val inset = 12 * resources.displayMetrics.density
        outline.visibility = View.VISIBLE
        // Left edge = free space × fraction × scale, minus the inset that lets the outline
        // surround the text. For example, 600 × 0.5 × 0.5 − inset = 150 − inset.
        outline.translationX = (width - art.width) * current.horizontal * scale - inset
        outline.translationY = (height - art.height) * current.vertical * scale - inset
        val size = (art.width * scale + 2 * inset).toInt() to (art.height * scale + 2 * inset).toInt()
        // A new size only, as each layout of the stage places the outline again.
        if (outline.layoutParams.run { width to height } != size) outline.layoutParams = outline.layoutParams.apply {
            this.width = size.first
            this.height = size.second
        }
    }

    fun clockLabel(time: Long): String {
        val seconds = time / 1000.0
        // Minutes and seconds to tenths: 75300 ms gives "1:15.3", and 5000 ms gives "0:05.0".
        return String.format(Locale.US, "%d:%04.1f", (seconds / 60).toInt(), seconds % 60)
    }

    fun adjustTimingRange(boundary: TextTimingBoundary, time: Long) {
        val current = section()
        // Start stays at least 1 ms before end and end at least 1 ms after start, so the range
        // never collapses.
        if (boundary == TextTimingBoundary.START) current.startMs = time.coerceIn(0L, current.endMs - 1)
        else current.endMs = time.coerceIn(current.startMs + 1, duration)
        timing.value = TextCompositionTiming(current.startMs, current.endMs, duration)
    }

    fun editScript(value: TextFieldValue) {
        // Text longer than 1000 characters is refused and the field keeps its previous value.
        if (value.text.length > 1_000) return
        script.value = value
        // Cursor-only changes update the field without making an undo step.
        if (value.text != section().script) edit("script$selected") { section().script = value.text }
    }

    fun selectSection(index: Int) {
        // Changing section ends any undo merging, and the script and timing controls are loaded
        // from the new section.
        selected = index.coerceIn(0, sections.lastIndex)
        lastEdit = ""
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
        // `textSize` is at most `labelSize`, so raising it to `labelSize` on the next lines gives
        // each control `labelSize` px.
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
        // Bumping the version makes the Compose controls pick up the new enabled state.
        version.intValue++
    }

    private fun timeline(section: TextSection) =
        TextTimeline(section.script, section.startMs, section.endMs.coerceAtLeast(section.startMs + 1), section.rate, section.wordMode)

    private fun artwork(section: TextSection) =
        TextArtwork.forTimeline(timeline(section), width, height, section.size.coerceAtLeast(1f), 0xFFFFFFFF.toInt(), section.look)

    private fun refresh() {
        sectionLabel.text = "Text ${selected + 1} of ${sections.size} · ${section().look.label} · ${section().motion.label} · " +
            if (section().wordMode) "word by word at ${section().rate} words/sec" else "whole text"
        // Controls and outline update even when there is no frame to draw yet.
        version.intValue++
        placeOutline()
        val base = frame ?: return
        if (width <= 0 || height <= 0) return
        // A mutable copy, so the decoded frame stays clean for the next redraw.
        val output = base.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(output)
        // The frame bitmap can differ from the source size, so text laid out in source pixels is
        // scaled onto it.
        val scaleX = output.width / width.toFloat()
        val scaleY = output.height / height.toFloat()
        sections.filter { it.script.isNotBlank() }.forEach { section ->
            val art = artwork(section)
            // Video shows the text due at the preview time; a photo shows the first cue.
            val overlay = art.bitmap(if (video) timeline(section).at(position.longValue) else timeline(section).cues().firstOrNull()?.text)
            canvas.save()
            canvas.scale(scaleX, scaleY)
            canvas.drawBitmap(overlay, (width - art.width) * section.horizontal, (height - art.height) * section.vertical, null)
            canvas.restore()
            // Each overlay is drawn once and freed right away.
            overlay.recycle()
        }
        preview.setImageBitmap(output)
    }

    /** Opens or closes the numeric editor of the selected section's start or end. */
    internal fun toggleTimeSheet(start: Boolean, on: Boolean) {
        // Any open sheet is closed first, so at most one is shown.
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
        // Sections without text are left out of the output.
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
                TextCompositionExport.Section(timeline(it), artwork(it), it.horizontal, it.vertical, it.motion)
            }
            // The first section with text is also passed on its own, besides the full list.
            val first = written.first()
            runExport(video, exportSections, artwork(first), timeline(first), first.horizontal, first.vertical)
        }
    }
}

/** Shows ([on]) or hides the time sheet for the start or the end of the selected text. */
internal fun timeSheetChange(start: Boolean, activity: TextCompositionActivity, on: Boolean) =
    activity.toggleTimeSheet(start, on)
