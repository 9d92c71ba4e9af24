package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlin.math.abs

@Composable
fun EditorCropRatios(
    choices: List<CropRatio>,
    selected: CropRatio,
    onSelect: (CropRatio) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (choice in choices)
            FilterChip(selected = choice == selected, onClick = { onSelect(choice) }, label = { Text(choice.title) })
    }
}

@Composable
fun EditorCropPlaybackButton(
    playing: Boolean,
    onToggle: () -> Unit,
    playLabel: String = "Play crop",
    adjustLabel: String = "Adjust crop",
) = OutlinedButton(onClick = onToggle) { Text(if (playing) adjustLabel else playLabel) }

/**
 * Dialog to crop a photo or a video as a [PhotoCrop]. [image] renders the source, supplied by the host.
 * The crop rectangle is dragged by its edges and corner handles, with aspect-ratio chips; a chip's
 * ratio is converted to the image's display aspect. [onAdvanced], when given, adds a secondary action.
 * [playPreview], when given, renders the source with the current crop applied while playing.
 * Applies a [PhotoCrop].
 */
@Suppress("LongParameterList")
@Composable
fun PhotoCropDialog(
    imageAspect: Float,
    initial: PhotoCrop,
    onDismiss: () -> Unit,
    onApply: (PhotoCrop) -> Unit,
    onAdvanced: (() -> Unit)? = null,
    video: Boolean = false,
    initialRatio: CropRatio = CropRatio.Free,
    playPreview: (@Composable (crop: PhotoCrop, modifier: Modifier) -> Unit)? = null,
    image: @Composable (Modifier) -> Unit,
) {
    // Keyed on initial, so a new initial crop from the host discards the edits, chip choice and
    // playback state.
    var crop by remember(initial) { mutableStateOf(initial) }
    // The selected aspect-ratio chip.
    var ratio by remember(initial) { mutableStateOf(initialRatio) }
    // Whether the crop is being previewed in playback instead of edited.
    var playing by remember(initial) { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.extraLarge) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(if (video) "Crop video" else "Crop photo", style = MaterialTheme.typography.titleLarge)
                BoxWithConstraints(
                    Modifier.fillMaxWidth().height(240.dp).background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // While playing, the preview takes the display aspect of the cropped area;
                    // otherwise it takes the whole image's aspect.
                    val mappedAspect = if (playing) crop.width * imageAspect / crop.height else imageAspect
                    // Fits the image box inside the area. For example, with 300dp by 240dp and
                    // aspect 1.5, min(300, 360) gives 300dp wide and 200dp tall.
                    val c = minOf(maxWidth, maxHeight * mappedAspect)
                    Box(Modifier.size(c, c / mappedAspect), contentAlignment = Alignment.TopStart) {
                        if (playing && playPreview != null) playPreview(crop, Modifier.fillMaxSize())
                        else {
                            image(Modifier.fillMaxSize())
                            // Convert the chip's ratio into the crop's normalized width/height fractions.
                            CropOverlay(crop, Modifier.matchParentSize(), ratio.ratio?.let { it / imageAspect }) {
                                crop = it
                            }
                        }
                    }
                }
                if (playPreview != null)
                    EditorCropPlaybackButton(playing, { playing = !playing })
                // Ratio chips and Reset are hidden during playback, so the crop cannot change
                // while it is being previewed.
                if (!playing) {
                    EditorCropRatios(
                        choices = if (video) CropRatio.video else CropRatio.photo,
                        selected = ratio,
                        onSelect = { choice ->
                            ratio = choice
                            // Seed the selected shape immediately, not only after a later drag.
                            choice.ratio?.let { crop = PhotoCrop.centered(it, imageAspect) }
                        },
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Reset also returns to Free, so the full frame is not forced into the
                        // previous ratio.
                        TextButton({ crop = PhotoCrop.Full; ratio = CropRatio.Free }) { Text("Reset") }
                        // The secondary action is shown only when the host supplies one.
                        if (onAdvanced != null) TextButton(onAdvanced) { Text("Rotate / mirror") }
                    }
                }
                Row(Modifier.fillMaxWidth(), Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(onDismiss) { Text("Cancel") }
                    // Hands over the crop as edited. Cancel drops it.
                    Button({ onApply(crop) }) { Text("Apply") }
                }
            }
        }
    }
}

/**
 * Dims the area outside [crop]. When [onCrop] is set, also draws a white outline, rule-of-thirds
 * lines and a handle at each corner (clamped to 4dp from every edge), and lets the user drag inside
 * the rect to move it or drag an edge or corner to resize it. [ratio] locks the aspect for corner
 * resizes. onCrop emits live; no internal state.
 */
@Composable
fun CropOverlay(
    crop: PhotoCrop,
    modifier: Modifier = Modifier,
    ratio: Float? = null,
    onCrop: ((PhotoCrop) -> Unit)? = null,
) {
    // The pointer coroutine outlives recompositions, so it reads the newest crop from here at each
    // drag start.
    val latest = androidx.compose.runtime.rememberUpdatedState(crop)
    val onCropState = androidx.compose.runtime.rememberUpdatedState(onCrop)
    // Gesture detection restarts only when ratio changes. The crop and callback are read through
    // the updated-state holders, so they can change without cancelling a drag in progress.
    val gesture = if (onCrop != null) modifier.pointerInput(ratio) {
        // Keep one rectangle across every pointer event in this gesture instead of re-reading
        // latest.value, which may not have been recomposed yet.
        var dragBase = PhotoCrop.Full
        var moving = false
        var handleX = 0
        var handleY = 0
        detectDragGestures(
            onDragStart = { start ->
                dragBase = latest.value
                val x = start.x / size.width
                val y = start.y / size.height
                val handlePx = 24.dp.toPx()
                val nearLeft = abs(x - dragBase.left)
                val fx = handlePx / size.width
                val nearRight = abs(x - dragBase.right)
                val fy = handlePx / size.height
                val touchX = minOf(nearLeft, nearRight) <= fx
                val nearTop = abs(y - dragBase.top)
                val nearBottom = abs(y - dragBase.bottom)
                val touchY = minOf(nearTop, nearBottom) <= fy
                val inRows = y <= dragBase.bottom && dragBase.top <= y
                val inColumns = x <= dragBase.right && dragBase.left <= x

                moving = !touchX && !touchY && inRows && inColumns
                // Classify the touched edges once at gesture start. Only touches whose perpendicular
                // position lies over that edge resize.
                handleX = when {
                    // -1 is the left edge and 1 the right. When both edges are within reach, the
                    // midpoint decides. For example, with left 0.40, right 0.50 and a touch at
                    // 0.44, the midpoint is 0.45, so this gives -1.
                    touchX && (touchY || inRows) -> if (x <= (dragBase.left + dragBase.right) / 2f) -1 else 1
                    else -> 0
                }
                handleY = when {
                    // -1 is the top edge and 1 the bottom, chosen by the vertical midpoint in the
                    // same way.
                    touchY && (touchX || inColumns) -> if (y <= (dragBase.top + dragBase.bottom) / 2f) -1 else 1
                    else -> 0
                }
                // With a fixed ratio only the corner handles resize.
                if (ratio != null && (handleX == 0 || handleY == 0)) {
                    handleX = 0
                    handleY = 0
                }
            },
            onDrag = { change, drag ->
                val bx = drag.x / size.width
                val by = drag.y / size.height
                val updated = when {
                    moving ->
                        dragBase.move(bx, by)
                    // A touch outside the rectangle and away from its edges never changes it, so
                    // nothing is emitted.
                    handleX == 0 && handleY == 0 -> dragBase
                    else ->
                        dragBase.resize(handleX, handleY, bx, by, ratio)
                }
                if (updated != dragBase) {
                    // Events are consumed only when the rectangle actually changed.
                    change.consume()
                    // Each drag delta is relative to the previous event, so the base advances with
                    // every accepted step and the next delta builds on it.
                    dragBase = updated
                    onCropState.value?.invoke(updated)
                }
            },
        )
    } else modifier
    Canvas(gesture) {
        val l = crop.left * size.width
        val t = crop.top * size.height
        val r = crop.right * size.width
        val b = crop.bottom * size.height
        val w = r - l
        val h = b - t
        val dim = Color.Black.copy(alpha = 0.65f)
        // The top and bottom strips span the full width. The side strips cover only the crop's
        // height, so no area is dimmed twice and the corners do not come out darker.
        drawRect(dim, Offset.Zero, Size(size.width, t))
        drawRect(dim, Offset(0f, b), Size(size.width, size.height - b))
        drawRect(dim, Offset(0f, t), Size(l, h))
        drawRect(dim, Offset(r, t), Size(size.width - r, h))
        if (onCrop != null) {
            val rectangle = Size(w, h)
            drawRect(Color.White, Offset(l, t), rectangle, style = Stroke(1.dp.toPx()))
            for (fraction in listOf(1f / 3f, 2f / 3f)) {
                val x = l + w * fraction
                drawLine(Color.White.copy(alpha = 0.5f), Offset(x, t), Offset(x, b))
                val y = t + h * fraction
                drawLine(Color.White.copy(alpha = 0.5f), Offset(l, y), Offset(r, y))
            }
            // The 4dp radius is also the margin each handle keeps from the canvas edges.
            val handlePx = 4.dp.toPx()
            for (x in listOf(l, r))
                for (y in listOf(t, b)) {
                    // The maxOf keeps the upper bound no lower than the lower bound when the
                    // canvas is narrower than two handle radii, since coerceIn rejects an empty
                    // range.
                    val cx = x.coerceIn(handlePx, maxOf(handlePx, size.width - handlePx))
                    val cy = y.coerceIn(handlePx, maxOf(handlePx, size.height - handlePx))
                    // Clamp each handle so it stays inside the canvas.
                    drawCircle(Color.White, handlePx, Offset(cx, cy))
                }
        }
    }
}
