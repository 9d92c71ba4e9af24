/*
 * Renders the per-folder Cloud handoff panel, showing one of three states in priority order: a
 * pending request from the paired device, a waiting notice, or the chooser for a new Cloud. The
 * caller owns all state. This composable only reads the flags and reports taps through onRespond,
 * onChooseLocal and onKeep. If review is non-null it wins over waiting, so when both are set the
 * request is shown. Any error text appears below whichever state is shown. CloudHandoffButton
 * gives every action button the same shape, colours and minimum height.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncOptions

@Composable
fun SyncFolderCloudContent(
    folder: String,
    localDevice: String,
    remoteDevice: String,
    localCloud: Boolean,
    review: SyncCloudHandoffReview?,
    waiting: Boolean,
    error: String?,
    responding: Boolean = false,
    onRespond: (Boolean) -> Unit,
    onChooseLocal: () -> Unit,
    onKeep: () -> Unit,
    cloudIcon: @Composable () -> Unit,
    keepIcon: @Composable () -> Unit,
    readOnlyOptions: @Composable (SyncOptions) -> Unit
) {
    // Names the device that holds Cloud now: localCloud true picks localDevice, false picks
    // remoteDevice.
    val currentCloud = if (localCloud) localDevice else remoteDevice
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(folder, style = MaterialTheme.typography.bodyLarge)
        // Branch order matters because review is checked before waiting. Swapping them would hide
        // a pending request behind the waiting notice whenever both are set.
        when {
            review != null -> {
                // review.cloudHere picks which device the request would make Cloud. For example,
                // cloudHere true with localDevice "A" names "A" as the new Cloud. The requester in
                // the text is always remoteDevice.
                val newCloud = if (review.cloudHere) localDevice else remoteDevice
                Text(
                    remoteDevice + " requests " + newCloud + " as Cloud for this " +
                        "folder pair. The Cloud device controls this folder's sync " +
                        "method, schedule and deletion rules. Upload and Download are " +
                        "relative to the new Cloud. Review the next sync before " +
                        "running it."
                )
                Text("Reviewed method on the new Cloud: " + review.method.label + ".")
                Text("Schedule: " + syncScheduleLabel(review.scheduleHours))
                // Options go to the caller-supplied readOnlyOptions slot. This composable passes
                // review.options and gets nothing back from it.
                readOnlyOptions(review.options)
                // The deletion wording depends only on review.options.permanent.
                Text(
                    if (review.options.permanent) {
                        "Permanent deletion is enabled. Removed and replaced files " +
                            "bypass Recycle Bin."
                    } else {
                        "Removed and replaced files go to Recycle Bin."
                    }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // While responding is true both buttons are disabled, so a second answer is
                    // blocked until the caller clears the flag. remember keyed on onRespond keeps
                    // the same lambda across recompositions until onRespond changes.
                    CloudHandoffButton(
                        label = "Decline",
                        modifier = Modifier.weight(1f),
                        enabled = !responding,
                        onClick = remember(onRespond) { { onRespond(false) } }
                    )
                    CloudHandoffButton(
                        label = "Accept",
                        modifier = Modifier.weight(1f),
                        enabled = !responding,
                        onClick = remember(onRespond) { { onRespond(true) } }
                    )
                }
            }
            // Reached only when review is null. No buttons are shown, so the user has nothing to
            // tap until the caller changes state.
            waiting -> {
                Text(
                    "Waiting for the other device to accept and confirm this Cloud " +
                        "change. This folder's sync stays paused until both devices " +
                        "agree."
                )
            }
            else -> {
                Text(
                    "Current Cloud: " + currentCloud + ". Choose the device that " +
                        "will manage only this folder pair. The other device must " +
                        "accept. Your files and folder locations stay in place."
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The selected semantics flag tells accessibility services whether this device
                    // is already Cloud. The button stays enabled either way.
                    CloudHandoffButton(
                        label = "Make this device Cloud\n" + localDevice,
                        modifier = Modifier
                            .weight(1f)
                            .semantics {
                                selected = localCloud
                            },
                        icon = cloudIcon,
                        onClick = onChooseLocal
                    )
                    // currentCloud may be this device itself when localCloud is true. In that case
                    // both buttons name the same device.
                    CloudHandoffButton(
                        label = "Keep current Cloud\n" + currentCloud,
                        modifier = Modifier.weight(1f),
                        icon = keepIcon,
                        onClick = onKeep
                    )
                }
                Text(
                    "Choosing this device opens the folder editor. Nothing changes " +
                        "until you Save and the paired device accepts."
                )
            }
        }
        // Shown under every branch. A null error shows nothing.
        error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

/**
 * The optional icon sits above the centred label. A newline in the label puts the action and the
 * device name on separate lines. heightIn keeps each button at least 56dp tall, even when the
 * label is short.
 */
@Composable
private fun CloudHandoffButton(
    label: String,
    modifier: Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondary,
            contentColor = MaterialTheme.colorScheme.onSecondary
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            icon?.invoke()
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
        }
    }
}
