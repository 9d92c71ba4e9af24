/*
 * Shows a cache-cleanup screen in one of two modes, picked by whether the state holds a result: a
 * scrollable summary with "New cleanup" and "Done" buttons, or a work area with a header, an app
 * list and a run button. All text goes through label and all buttons through action, which take
 * their colors and base text style from CacheCleanerStyle. The screen holds no state of its own:
 * every user action is passed out through a callback, and the caller redraws it with new state.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.SettingsCheckboxRow

/** Renders the cache-cleanup work area, or the result summary once a cleanup has finished. */
@Composable
fun CacheCleanerContent(
    state: CacheCleanerContentState,
    style: CacheCleanerStyle,
    onAll: (Boolean) -> Unit,
    onApp: (String) -> Unit,
    onRun: () -> Unit,
    onSpeed: () -> Unit,
    onNewCleanup: () -> Unit,
    onDone: () -> Unit,
    icon: @Composable (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Copying the result into a local lets the null check below smart-cast it, so its fields can
    // be read without further checks.
    val result = state.result
    if (result != null) {
        Column(
            modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The two positional trues are bold and centered, so only the title is bold; the other
            // result lines are centered only.
            label(style, result.title, 28, Modifier.fillMaxWidth().padding(vertical = 10.dp), true, true)
            label(style, result.bytes, 36, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
            // The lifetime line is left out when its text is blank, so no empty padded gap
            // appears.
            if (result.lifetime.isNotBlank()) label(style, result.lifetime, 20, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
            label(style, result.details, 16, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
            label(style, result.explanation, 13, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
            action(style, "New cleanup", onClick = onNewCleanup)
            action(style, "Done", outlined = true, onClick = onDone)
        }
    } else {
        // The outer column fills the screen so the list below can take up the height the header
        // and run button leave free.
        Column(modifier.fillMaxSize()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
                label(style, state.summary, 28, bold = true)
                label(style, state.detail, 13)
                // The speed button appears only when its label has text, and it is outlined; its
                // enabled flag comes from the state.
                if (state.speed.isNotBlank()) action(style, state.speed, state.speedEnabled, true, onClick = onSpeed)
                // A polite live region makes screen readers announce status changes without
                // interrupting speech that is already in progress.
                label(style, state.status, 14, Modifier.padding(top = 8.dp, bottom = 4.dp).semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite })
                // Scanning wins over running and shows an indeterminate bar. When running, the
                // fraction is done / max(total, 1), clamped to 0..1: done 5 of total 20 gives
                // 0.25, and done 3 with total 0 gives 3 / 1 = 3, clamped to 1, so the division is
                // never by zero.
                if (state.scanning) LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp), color = style.primary)
                else if (state.running) LinearProgressIndicator({ (state.done.toFloat() / state.total.coerceAtLeast(1)).coerceIn(0f, 1f) }, Modifier.fillMaxWidth().height(4.dp), color = style.primary)
                // The select-all row reports its new checked value through onAll; the state
                // supplies both its checked and enabled flags.
                SettingsCheckboxRow("Select all", state.allSelected, state.allEnabled, style.text, style.primary, style.onPrimary, style.outline, onCheckedChange = onAll)
            }
            // weight(1f) makes the list fill only the space left between the header and the run
            // button, so it scrolls on its own.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().semantics { contentDescription = "App cache inventory" },
            ) {
                // Rows are keyed by app id.
                items(state.apps, key = { it.id }) { app ->
                    CacheCleanerAppItemContent(app, onApp, style, icon)
                }
            }
            // The run button sits outside the list, so it stays fixed at the bottom however long
            // the list grows.
            action(
                style, state.runLabel, state.runEnabled, modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                onClick = onRun,
            )
        }
    }
}

/**
 * Draws plain text in the style's base text style, with the size in sp and the weight and
 * alignment switched by the bold and centered flags.
 */
@Composable
private fun label(
    style: CacheCleanerStyle,
    value: String,
    size: Int,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    centered: Boolean = false,
) = BasicText(
    text = value,
    modifier = modifier,
    style = style.text.copy(
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
    ),
)

/** Full-width action button, either filled or outlined. */
@Composable
private fun action(
    style: CacheCleanerStyle,
    title: String,
    enabled: Boolean = true,
    outlined: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Both button variants share this 12dp rounded shape.
    val shape = RoundedCornerShape(12.dp)
    // BasicText takes its color only from the style it is given, so the disabled look is made by
    // dropping the text alpha to 0.38. Outlined buttons have a 48dp minimum height; filled ones
    // have 56dp.
    if (outlined) OutlinedButton(
        onClick,
        modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = style.primary),
        border = BorderStroke(1.dp, style.outline),
    ) { BasicText(title, style = style.text.copy(color = style.primary.copy(alpha = if (enabled) 1f else .38f))) }
    else Button(
        onClick,
        modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = style.primary, contentColor = style.onPrimary),
    ) { BasicText(title, style = style.text.copy(color = style.onPrimary.copy(alpha = if (enabled) 1f else .38f))) }
}
