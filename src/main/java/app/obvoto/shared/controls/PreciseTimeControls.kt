/*
 * Draws a single-row time stepper with a backward button, the time text, a forward button, an
 * optional reset button and a done button. Taps go out only through callbacks, and no state is
 * kept here. The caller must apply each step and recompose with the new time and enabled flags.
 * TrimTimeControls derives those flags from a millisecond position and its range, then delegates
 * to PreciseTimeControls.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.obvoto.shared.editor.TrimTimeStep

/**
 * onStep receives false from the backward button and true from the forward one, and both step
 * buttons get their accessible names only from previousLabel and nextLabel.
 */
@Composable
fun PreciseTimeControls(
    time: String,
    timeStyle: TextStyle,
    previousLabel: String,
    nextLabel: String,
    canGoBack: Boolean,
    canGoForward: Boolean,
    doneLabel: String,
    onStep: (Boolean) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    onReset: (() -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            onClick = { onStep(false) },
            enabled = canGoBack,
            modifier = Modifier
                .width(52.dp)
                .semantics { contentDescription = previousLabel },
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
        }
        // weight(1f) gives the time text all the width left after the fixed 52 dp step buttons and
        // the other buttons.
        Text(
            text = time,
            style = timeStyle,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f)
        )
        Button(
            onClick = { onStep(true) },
            enabled = canGoForward,
            modifier = Modifier
                .width(52.dp)
                .semantics { contentDescription = nextLabel },
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
        }
        // The reset button is shown only when a reset callback is supplied.
        if (onReset != null) {
            Button(
                onClick = onReset,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
            }
        }
        Button(
            onClick = onDone,
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) { Text(doneLabel) }
    }
}

/**
 * Back is enabled only while positionMs is above bounds.first and forward only while it is below
 * bounds.last, and both are off while adjusting. For bounds 0..10000 at position 0, back is
 * disabled and forward is enabled. No reset callback is passed, so no reset button appears.
 */
@Composable
fun TrimTimeControls(
    positionMs: Long,
    bounds: LongRange,
    timeStyle: TextStyle,
    doneLabel: String,
    onStep: (isForward: Boolean) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    adjusting: Boolean = false,
    previousLabel: String = "Subtract half a second",
    nextLabel: String = "Add half a second"
) {
    PreciseTimeControls(
        time = TrimTimeStep.label(positionMs),
        timeStyle = timeStyle,
        previousLabel = previousLabel,
        nextLabel = nextLabel,
        canGoBack = !adjusting && positionMs > bounds.first,
        canGoForward = !adjusting && positionMs < bounds.last,
        doneLabel = doneLabel,
        onStep = onStep,
        onDone = onDone,
        modifier = modifier
    )
}
