/*
 * Lets the user pick a video filter on a single frame at a millisecond position, tune its
 * intensity or tint, see a preview, and on Apply store the choice in the view model and start the
 * full filter run. show holds the sheet's Compose state and routes every selection, slider release
 * and color tap through requestPreview, which debounces and renders one scaled frame with
 * FFmpegKit. Alongside that, one small source frame is extracted once and each filter's thumbnail
 * is rendered from it. All frames go through temporary PNGs in the cache dir that are decoded and
 * then deleted. Dismissing cancels both jobs, frees the preview and thumbnails, and calls onClose
 * unless Apply committed.
 */
package app.iso.gk.ui.edit.video

import android.graphics.BitmapFactory
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.Filter
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.Data
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.FilterAdjustments
import app.iso.gk.utils.FilterType
import app.iso.gk.utils.VideoFilters
import app.iso.gk.viewmodel.EditVideoViewModel
import app.obvoto.shared.screens.EditorFilterAdjustment
import app.obvoto.shared.screens.EditorFilterColor
import app.obvoto.shared.screens.EditorFilterOption
import app.obvoto.shared.screens.VideoFilterContent
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object VideoFilterSheet {

    /**
     * position is in milliseconds; it is converted to seconds for the FFmpeg seek. onClose runs
     * only when the sheet closes without Apply.
     */
    fun show(
        activity: AppCompatActivity,
        model: EditVideoViewModel,
        position: Long,
        onClose: () -> Unit
    ) {
        val dialog = BottomSheetDialog(activity)
        val filters = Data.filters
        // Duplicate colors are dropped so that each swatch index passed to onColor refers to a
        // single entry in this list.
        val tintColors = Data.colors.distinct()
        val thumbnails = mutableStateMapOf<FilterType, ImageBitmap>()
        // Index into filters, starting at the first entry, so filters must not be empty; the
        // initial preview renders filters[0].
        val selectedIndex = mutableStateOf(0)
        // Starts at 0f for the first filter; onSelect resets it to the chosen filter's
        // control.initial, or to 0f when the filter has no control.
        val intensity = mutableStateOf(0f)
        // Stored in the same form FilterAdjustments.tint returns, so a swatch is marked selected
        // by plain equality with it.
        val selectedTint = mutableStateOf(0x50FF0000)
        val status = mutableStateOf("Preparing preview…")
        val preview = mutableStateOf<ImageBitmap?>(null)
        val previewReady = mutableStateOf(false)
        // Set only by Apply, so the dismiss listener can tell a commit from a cancel.
        var committed = false
        // Holds the newest preview coroutine, so each new request can cancel the one before it.
        var previewJob: Job? = null
        var sourceJob: Job? = null

        val view = ComposeView(dialog.context).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                SharedAndroidTheme(anchor = this) {
                    val selected = filters[selectedIndex.value]
                    // A null control means the filter has no slider; onAdjust then returns without
                    // doing anything.
                    val adjustment = VideoFilters.control(selected.filterType)
                    VideoFilterContent(
                        title = "Video filters · ${selected.name}",
                        options = filters.map { option ->
                            EditorFilterOption(option.name, thumbnails[option.filterType])
                        },
                        selected = selectedIndex.value,
                        preview = preview.value,
                        status = status.value,
                        adjustment = adjustment?.let {
                            // position and value convert between intensity and slider position;
                            // the label shows intensity with three decimals in US format, e.g. 0.5
                            // shows as "0.500".
                            EditorFilterAdjustment(
                                value = it.position(intensity.value),
                                steps = it.intervals,
                                label = String.format(Locale.US, "%.3f", intensity.value)
                            )
                        },
                        colors = if (selected.filterType == FilterType.COLOR) {
                            // Swatches appear only for the COLOR filter; other filters pass an
                            // empty list.
                            tintColors.map { color ->
                                EditorFilterColor(
                                    label = "Color ${Integer.toHexString(color)}",
                                    color = Color(color),
                                    selected = FilterAdjustments.tint(color) == selectedTint.value
                                )
                            }
                        } else {
                            emptyList()
                        },
                        canApply = previewReady.value,
                        onSelect = { index ->
                            selectedIndex.value = index
                            val control = VideoFilters.control(filters[index].filterType)
                            intensity.value = control?.initial ?: 0f
                            previewJob = requestPreview(
                                previousJob = previewJob,
                                filters = filters,
                                activity = activity,
                                viewModel = model,
                                position = position,
                                selectedIndex = selectedIndex,
                                intensity = intensity,
                                selectedTint = selectedTint,
                                status = status,
                                previewReady = previewReady,
                                preview = preview
                            )
                        },
                        onAdjust = { sliderPosition ->
                            val control = adjustment ?: return@VideoFilterContent
                            val nextIntensity = control.value(sliderPosition)
                            if (nextIntensity != intensity.value) {
                                // While dragging, the running preview is cancelled and Apply is
                                // disabled, but nothing is rendered; the new value is rendered
                                // only in onAdjustmentFinished.
                                previewJob?.cancel()
                                previewReady.value = false
                                intensity.value = nextIntensity
                            }
                        },
                        onAdjustmentFinished = {
                            previewJob = requestPreview(
                                previousJob = previewJob,
                                filters = filters,
                                activity = activity,
                                viewModel = model,
                                position = position,
                                selectedIndex = selectedIndex,
                                intensity = intensity,
                                selectedTint = selectedTint,
                                status = status,
                                previewReady = previewReady,
                                preview = preview
                            )
                        },
                        onColor = { index ->
                            selectedTint.value = FilterAdjustments.tint(tintColors[index])
                            previewJob = requestPreview(
                                previousJob = previewJob,
                                filters = filters,
                                activity = activity,
                                viewModel = model,
                                position = position,
                                selectedIndex = selectedIndex,
                                intensity = intensity,
                                selectedTint = selectedTint,
                                status = status,
                                previewReady = previewReady,
                                preview = preview
                            )
                        },
                        onCancel = dialog::dismiss,
                        onApply = {
                            if (previewReady.value && dialog.isShowing) {
                                // All three settings are written before execute, so the FILTER run
                                // reads the values shown in the preview.
                                model.videoFilterType = filters[selectedIndex.value].filterType
                                model.videoFilterValue = intensity.value
                                model.videoFilterColor = selectedTint.value
                                // Set before dismiss so the dismiss listener does not call onClose
                                // for a committed choice.
                                committed = true
                                dialog.dismiss()
                                model.execute(FFmpegTypeAction.FILTER)
                            }
                        }
                    ) {}
                }
            }
        }

        dialog.setContentView(view)
        // Opens fully expanded so the preview and all controls are visible without dragging the
        // sheet.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Runs on every dismissal path (Cancel, Apply, back, outside tap) and stops any FFmpeg
        // work that is still awaited.
        dialog.setOnDismissListener {
            previewJob?.cancel()
            sourceJob?.cancel()
            view.disposeComposition()
            preview.value = null
            thumbnails.clear()
            if (!committed) onClose()
        }
        dialog.show()

        // Renders the first filter with the starting intensity and tint as soon as the sheet is
        // shown.
        previewJob = requestPreview(
            previousJob = previewJob,
            filters = filters,
            activity = activity,
            viewModel = model,
            position = position,
            selectedIndex = selectedIndex,
            intensity = intensity,
            selectedTint = selectedTint,
            status = status,
            previewReady = previewReady,
            preview = preview
        )

        // Extracts one small frame, then renders each filter's thumbnail from it one after
        // another; thumbnails appear in the options as they finish.
        sourceJob = activity.lifecycleScope.launch {
            // Deleted in finally, so the file is removed on success, on failure and on
            // cancellation.
            val source = File.createTempFile("video-filter-source-", ".png", activity.cacheDir)
            try {
                val exported = withContext(Dispatchers.IO) {
                    extractSource(position, model, source)
                }
                // If extraction fails, no thumbnails are rendered and every option is shown
                // without an image.
                if (!exported) return@launch
                filters.forEach { filter ->
                    ensureActive()
                    val thumbnail = withContext(Dispatchers.IO) {
                        renderThumbnail(activity, source, filter)
                    }
                    // Keyed by filter type, so a failed render leaves that option without an
                    // image.
                    if (thumbnail != null) thumbnails[filter.filterType] = thumbnail
                }
            } finally {
                source.delete()
            }
        }
    }

    private fun requestPreview(
        previousJob: Job?,
        filters: List<Filter>,
        activity: AppCompatActivity,
        viewModel: EditVideoViewModel,
        position: Long,
        selectedIndex: androidx.compose.runtime.MutableState<Int>,
        intensity: androidx.compose.runtime.MutableState<Float>,
        selectedTint: androidx.compose.runtime.MutableState<Int>,
        status: androidx.compose.runtime.MutableState<String>,
        previewReady: androidx.compose.runtime.MutableState<Boolean>,
        preview: androidx.compose.runtime.MutableState<ImageBitmap?>
    ): Job {
        // Cancelling first means a request that arrives during the 180 ms wait stops the older one
        // before it renders.
        previousJob?.cancel()
        previewReady.value = false
        status.value = "Preparing preview…"
        // The values are read once here, so later slider or color changes do not affect this job;
        // they start a new one.
        val type = filters[selectedIndex.value].filterType
        val currentIntensity = intensity.value
        val currentTint = selectedTint.value
        return activity.lifecycleScope.launch {
            // Keep drags and option-switches focused on the most recent value.
            val bitmap = try {
                // Debounce: three selections within 180 ms cancel the first two during this wait,
                // and only the last one runs FFmpeg.
                delay(180)
                withContext(Dispatchers.IO) {
                    renderPreview(activity, type, currentIntensity, currentTint, position, viewModel)
                }
            } catch (e: CancellationException) {
                // Rethrown so a superseded job ends quietly instead of showing the error status.
                throw e
            } catch (_: Exception) {
                null
            }
            if (bitmap == null) {
                status.value = "Could not preview this filter. Select it again to retry."
            } else {
                preview.value = bitmap
                status.value = "Preview frame • full-resolution video on Apply"
                // The NONE filter still shows a preview, but Apply stays disabled for it.
                previewReady.value = type != FilterType.NONE
            }
        }
    }

    /**
     * Returns the decoded frame, or null if FFmpeg fails or the PNG cannot be decoded.
     */
    private suspend fun renderPreview(
        activity: AppCompatActivity,
        type: FilterType,
        intensity: Float,
        tint: Int,
        position: Long,
        viewModel: EditVideoViewModel
    ): ImageBitmap? {
        val output = File.createTempFile("video-filter-", ".png", activity.cacheDir)
        return try {
            val chain = VideoFilters.graph(type, intensity, tint)
            // Negative positions are clamped to 0. For example, 2500 ms becomes a seek of 2.5
            // seconds.
            val seconds = position.coerceAtLeast(0L) / 1000.0
            val command = buildString {
                // -ss placed before -i seeks the input before decoding, so only the frame near the
                // position is decoded.
                append("-ss ").append(seconds)
                append(" -i ").append(quote(viewModel.filterInputPath()))
                append(" -frames:v 1 -vf ")
                // Scales the frame to fit within 320×320 while keeping its aspect ratio, then
                // applies the filter chain. The whole graph is quoted as one argument.
                append(quote("scale=320:320:force_original_aspect_ratio=decrease,$chain"))
                // -update 1 writes a single image to the fixed path, and -y overwrites the empty
                // temp file created above.
                append(" -update 1 -y ").append(quote(output.path))
            }
            // Suspends until FFmpeg's completion callback reports success or failure, which turns
            // the async session into a Boolean result.
            val succeeded = suspendCancellableCoroutine<Boolean> { continuation ->
                val session = FFmpegKit.executeAsync(
                    command,
                    { completed ->
                        if (continuation.isActive) {
                            // A completion that arrives after cancellation does not resume the
                            // coroutine; it only deletes the output.
                            continuation.resume(ReturnCode.isSuccess(completed.returnCode))
                        } else {
                            output.delete()
                        }
                    },
                    {},
                    {},
                    EditorExecution.decoderExecutor {
                        // The task is dropped once the preview is no longer awaited.
                        continuation.isActive
                    }
                )
                // Cancelling the coroutine also cancels the FFmpeg session, so an abandoned
                // preview stops using the decoder.
                continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
            }
            if (succeeded) BitmapFactory.decodeFile(output.path)?.asImageBitmap() else null
        } finally {
            // Runs after the bitmap has been decoded, so deleting the PNG does not affect the
            // returned image.
            output.delete()
        }
    }

    /**
     * Backslashes are escaped before quotes; in the reverse order, the backslashes added for
     * quotes would be doubled. For example, a"b becomes "a\"b".
     */
    private fun quote(value: String): String =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    /**
     * Blocking FFmpeg call, run on Dispatchers.IO by show. It writes a frame fitted within 160×160
     * that all thumbnails share.
     */
    private fun extractSource(
        position: Long,
        viewModel: EditVideoViewModel,
        output: File
    ): Boolean =
        DecoderResources.decode(3) {
            val seconds = position.coerceAtLeast(0L) / 1000.0
            val command = buildString {
                append("-ss ").append(seconds)
                append(" -i ").append(quote(viewModel.filterInputPath()))
                append(" -frames:v 1 -vf scale=160:160:force_original_aspect_ratio=decrease")
                append(" -update 1 -y ").append(quote(output.path))
            }
            ReturnCode.isSuccess(FFmpegKit.execute(command).returnCode)
        }

    /**
     * Applies the filter's default graph to the already small source frame, so no extra scaling is
     * needed. Returns null if FFmpeg fails.
     */
    private fun renderThumbnail(
        activity: AppCompatActivity,
        source: File,
        filter: Filter
    ): ImageBitmap? {
        val output = File.createTempFile("video-filter-thumb-", ".png", activity.cacheDir)
        return try {
            val completed = DecoderResources.decode(3) {
                val command = buildString {
                    append("-i ").append(quote(source.path))
                    append(" -frames:v 1 -vf ").append(quote(VideoFilters.graph(filter.filterType)))
                    append(" -update 1 -y ").append(quote(output.path))
                }
                FFmpegKit.execute(command)
            }
            // Returning from inside try still runs the finally, so the output file is deleted on
            // this path too.
            if (!ReturnCode.isSuccess(completed.returnCode)) return null
            BitmapFactory.decodeFile(output.path)?.asImageBitmap()
        } finally {
            output.delete()
        }
    }
}
