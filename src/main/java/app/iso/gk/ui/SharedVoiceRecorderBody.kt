/*
 * Connects the voice recorder activity's view code to a shared Compose recorder screen. The
 * activity pushes each new model state, plus retry and leaving flags, through render, which writes
 * them into Compose state holders. RenderContent reads those holders, so each push recomposes the
 * screen with a fresh label, enabled flags and formatted times. Colors are resolved once, at
 * construction, from the host theme through a TextView that is never attached. They are packed
 * into a light Material color scheme, and the same TextView supplies the text style.
 */
package app.iso.gk.ui

import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.notes.VoiceRecorderModel
import app.obvoto.shared.screens.RecordingRow
import app.obvoto.shared.screens.VoiceRecorderContent
import com.google.android.material.color.MaterialColors

class SharedVoiceRecorderBody(
    host: VoiceRecorderActivity,
    private val canAttach: Boolean,
    private val onRecord: () -> Unit,
    private val onPlay: (String) -> Unit,
    private val onAttach: (String) -> Unit,
    private val onDelete: (String) -> Unit,
) {
    private val state = mutableStateOf(VoiceRecorderModel.State())
    private val retry = mutableStateOf(false)
    private val leaving = mutableStateOf(false)
    /**
     * Declared before scheme because property initializers run in order and colorAttr reads this
     * view. It only serves to resolve theme colors, text size and typeface.
     */
    private val reference = TextView(host)
    private val scheme = lightColorScheme(
        primary = colorAttr(R.attr.colorPrimary),
        onPrimary = colorAttr(R.attr.colorOnPrimary),
        surface = colorAttr(R.attr.colorSurface),
        onSurface = Color(reference.currentTextColor),
        outline = colorAttr(R.attr.colorOutline),
    )

    /**
     * Each write is a state change, so RenderContent recomposes without the caller invalidating
     * anything.
     */
    fun render(value: VoiceRecorderModel.State, retrying: Boolean, isLeaving: Boolean) {
        state.value = value
        retry.value = retrying
        leaving.value = isLeaving
    }

    @Composable
    fun RenderContent(modifier: Modifier = Modifier) {
        val value = state.value
        val style = with(LocalDensity.current) {
            TextStyle(
                color = Color(reference.currentTextColor),
                fontSize = reference.textSize.toSp(),
                fontFamily = FontFamily(reference.typeface),
            )
        }
        MaterialTheme(colorScheme = scheme) {
            VoiceRecorderContent(
                elapsed = length(value.elapsed),
                message = value.message,
                records = value.records.map { RecordingRow(it.id, it.name, length(it.duration)) },
                actionLabel = when {
                    value.recording -> "Stop & save"
                    retry.value -> "Retry save"
                    else -> "Record"
                },
                actionEnabled = !value.busy && !leaving.value,
                recordingsEnabled = !value.recording && !value.busy,
                canAttach = canAttach,
                onRecord = onRecord,
                onPlay = onPlay,
                onAttach = onAttach,
                onDelete = onDelete,
                modifier = modifier.fillMaxSize(),
                textStyle = style,
                microphone = ComposableSingletonsSharedVoiceRecorderBodyKt.microphoneIcon,
            ) {
                Text("No recordings")
            }
        }
    }

    private fun colorAttr(attr: Int) =
        Color(MaterialColors.getColor(reference, attr))

    /**
     * Minutes are not wrapped at an hour, so 125000 ms gives "02:05" and 3725000 ms gives "62:05".
     */
    private fun length(ms: Long) =
        "%02d:%02d".format(ms / 60_000, ms / 1_000 % 60)
}
