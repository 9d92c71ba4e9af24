/*
 * Renders a scrolling editor for a track's tags: a header with a close slot, an artwork slot, a
 * cover-picker button, one single-line text field per (key, label) pair, a status message and a
 * save button. The composable keeps no tag data of its own. It reads each value from values by key
 * and reports every accepted edit through onChange, so the caller owns the state and must pass
 * updated values back in. The busy, supported, loaded and saving flags decide which controls are
 * enabled and which progress bar appears.
 */
package app.obvoto.shared.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ScreenHeader

import kotlinx.coroutines.delay

/**
 * linkedMapOf keeps insertion order, so iterating yields TITLE first and GENRE last. Keys are
 * upper-case tag names and values are display labels; its entries as pairs match the shape of the
 * fields parameter.
 */
val musicTagFields =
    linkedMapOf(
        "TITLE" to "Name / title",
        "ARTIST" to "Artist",
        "ALBUM" to "Album",
        "ALBUMARTIST" to "Album artist",
        "TRACKNUMBER" to "Track number",
        "DISCNUMBER" to "Disc number",
        "DATE" to "Year",
        "GENRE" to "Genre",
    )

@Composable
fun MusicTagsContent(
    title: String,
    description: String,
    fields: List<Pair<String, String>>,
    values: Map<String, String>,
    busy: Boolean,
    loaded: Boolean,
    supported: Boolean,
    saving: Boolean,
    progress: Int,
    total: Int,
    message: String,
    onChange: (String, String) -> Unit,
    onChooseCover: () -> Unit,
    onSave: () -> Unit,
    close: @Composable () -> Unit,
    artwork: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    focusCover: Boolean = false,
) {
    // Attached to the cover button below so the effect can move focus there.
    val coverFocus = remember { FocusRequester() }
    var coverFocused by remember { mutableStateOf(false) }
    // This scale is driven by the coverFocused flag rather than by real focus, so it grows to 105%
    // only during the timed pulse.
    val coverScale by animateFloatAsState(if (coverFocused) 1.05f else 1f)

    // Focus the cover button and briefly enlarge it when requested.
    LaunchedEffect(focusCover, busy) {
        // The effect is keyed on busy as well, so it reruns when busy clears. Focus is requested
        // only while the button is enabled, because the button is disabled when busy.
        if (focusCover && !busy) {
            coverFocus.requestFocus()
            coverFocused = true
            // After 200 ms the flag drops and the scale animates back to 1.
            delay(200)
            coverFocused = false
        }
    }

    // imePadding combined with verticalScroll keeps lower fields and the save button reachable
    // when the keyboard is open.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(
            title = title,
            titleStyle =
                MaterialTheme.typography.headlineSmall.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 22.sp,
                ),
        ) { close() }
        // The artwork is centred in a fixed 200 dp square whatever size it would take itself.
        Box(modifier = Modifier.size(200.dp).align(Alignment.CenterHorizontally), contentAlignment = Alignment.Center) {
            artwork()
        }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = onChooseCover,
            enabled = !busy && supported,
            shape = RoundedCornerShape(12.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary,
                    contentColor = MaterialTheme.colorScheme.onSecondary,
                ),
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .focusRequester(coverFocus)
                    .graphicsLayer { scaleX = coverScale; scaleY = coverScale },
        ) {
            Text("Choose cover from Music Library")
        }
        Text(
            description,
            modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        )
        fields.forEach { (key, label) ->
            val fieldValue = values[key].orEmpty()
            OutlinedTextField(
                value = fieldValue,
                onValueChange = { value -> if (value.length <= 512) onChange(key, value) },
                label = { Text(label) },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).semantics { contentDescription = label },
            )
        }
        // A polite live region lets screen readers announce message changes without interrupting.
        Text(
            message,
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
        )
        if (busy) {
            if (saving) {
                // The coerceAtLeast(1) guard avoids dividing by zero. For example, progress 3 with
                // total 12 gives 0.25, and total 0 is treated as 1.
                LinearProgressIndicator({ progress.toFloat() / total.coerceAtLeast(1) }, modifier = Modifier.fillMaxWidth())
            } else {
                // When busy but not saving, the bar is indeterminate because there is no count to
                // show.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        // When unsupported, the save button is left out entirely, while the cover button stays
        // visible but disabled.
        if (supported) {
            Button(
                onClick = onSave,
                enabled = !busy && loaded,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Save tags")
            }
        }
    }
}
