/*
 * Turns a sync progress sample into a display state and then draws that state as a title, a
 * progress bar with its percentage, a row of file counts and phase, and a status line.
 * syncFolderProgressState does all the text and ratio work, so SyncTransferProgress only decides
 * which parts are non-empty enough to show.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.OperationProgressBar
import app.obvoto.shared.controls.operationProgressFraction

/**
 * When the sample is null, only the active flag, status and showStatus are carried into the state.
 */
fun syncFolderProgressState(
    active: Boolean,
    status: String,
    sample: SyncFolderProgressSample?,
    complete: Boolean = false,
    showStatus: Boolean = true,
    showIdleBar: Boolean = false
) = sample?.let {
    // An active sync with no known total is still scanning, so the bar stays indeterminate
    val idleScan = active && it.total == 0
    val ratio = operationProgressFraction(it.completed, it.total, it.bytes, it.totalBytes, complete)
    // The ratio is truncated to a whole percent and the bar fraction is rebuilt from it, so a
    // ratio of 0.456 gives "45%" and a fraction of 0.45, keeping the bar and label in step. A null
    // ratio counts as 0.
    val percent = ratio?.let { value -> (value * 100).toInt() } ?: 0
    val preparing = active && it.preparing

    SyncTransferProgressState(
        showBar = active || showIdleBar,
        fraction = if (idleScan) null else percent / 100f,
        percent = when {
            // This case is checked first, so an active scan with a total of zero shows "…" even
            // when complete is true.
            idleScan -> "…"
            it.total > 0 || complete -> "$percent%"
            else -> ""
        },
        counts = when {
            // With a total of 10 and 3 completed while preparing, this reads "3 / 10 files
            // prepared".
            it.total > 0 -> buildString {
                append("${it.completed} / ${it.total} files")
                if (preparing) append(" prepared")
            }
            it.completed > 0 -> "${it.completed} files verified"
            else -> "Checking folders…"
        },
        phase = when {
            // Preparing takes priority over incoming, so an incoming sync that is still preparing
            // is labelled "Preparing".
            preparing -> "Preparing"
            active && it.incoming -> "Incoming sync"
            active -> "Syncing"
            else -> ""
        },
        status = status,
        showStatus = showStatus
    )
} ?: SyncTransferProgressState(active, status = status, showStatus = showStatus)

@Composable
fun SyncTransferProgress(
    state: SyncTransferProgressState,
    textStyle: TextStyle,
    activeColor: Color,
    trackColor: Color,
    modifier: Modifier = Modifier,
    name: String? = null,
    titleStyle: TextStyle = textStyle,
    barHeight: Dp = 6.dp,
    leading: (@Composable () -> Unit)? = null
) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        name?.let { BasicText(it, Modifier.padding(bottom = 8.dp), titleStyle) }
        if (state.showBar) Row(verticalAlignment = Alignment.CenterVertically) {
            leading?.invoke()
            // Builds one spoken summary from the non-blank texts, such as "Syncing files, 45%, 3 /
            // 10 files, Syncing", which is set on the bar alone because its descendants are not
            // merged.
            val progressDescription = listOf(state.status, state.percent, state.counts, state.phase)
                .filter { it.isNotBlank() }
                .joinToString(", ")
            OperationProgressBar(
                state.fraction,
                Modifier
                    .weight(1f)
                    .height(barHeight)
                    .semantics(mergeDescendants = false) {
                        if (progressDescription.isNotEmpty()) {
                            contentDescription = progressDescription
                        }
                    },
                activeColor,
                trackColor
            )
            // An empty percent, such as an inactive sample with no total, leaves the bar to take
            // the full row width.
            if (state.percent.isNotEmpty())
                BasicText(state.percent, Modifier.padding(start = 12.dp), textStyle)
        }
        if (state.counts.isNotEmpty() || state.phase.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weight lets the counts take the remaining width, so the phase sits at the
                // right end of the row.
                BasicText(
                    state.counts,
                    Modifier.weight(1f).padding(end = 8.dp),
                    textStyle
                )
                BasicText(state.phase, style = textStyle)
            }
        }
        // The status is also part of the bar's spoken description, and here it is capped at two
        // ellipsized lines.
        if (state.showStatus && state.status.isNotEmpty())
            BasicText(state.status, style = textStyle, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}
