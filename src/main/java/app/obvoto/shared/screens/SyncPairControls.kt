/*
 * Builds the Compose controls for a sync pairing: command buttons, action rows, a width-adaptive
 * mode and command layout, and the paired-devices heading. Every action is a SyncPairCommand drawn
 * by SyncPairCommandButton, so label, enabled state, tint and accessibility description are
 * handled in one place. SyncPairControls measures its width and either puts the mode label and
 * commands on one row or stacks them. The heading asks SyncDeviceCapacity which add action applies
 * and disables the add button when none does.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncDeviceCapacity
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Renders one command as a text button at least 48dp tall. Its accessibility description comes
 * from the command, not from the visible label.
 */
@Composable
fun SyncPairCommandButton(
    command: SyncPairCommand,
    textStyle: TextStyle,
    modifier: Modifier = Modifier
) {
    TextButton(
        onClick = command.onClick,
        enabled = command.enabled,
        modifier = modifier
            .heightIn(min = 48.dp)
            .semantics { contentDescription = command.description },
        contentPadding = PaddingValues(horizontal = 8.dp)
    ) {
        // The command's own tint wins over the style color. A disabled command keeps that hue but
        // scales its alpha by 0.38, so an opaque color drops from 1.0 to 0.38.
        val color = command.tint ?: textStyle.color
        BasicText(
            text = command.label,
            style = textStyle.copy(
                color = color.copy(
                    alpha = color.alpha * if (command.enabled) 1f else .38f
                )
            )
        )
    }
}

@Composable
fun SyncInlinePairActions(commands: List<SyncPairCommand>, textStyle: TextStyle) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Every button gets weight 1f, so three commands each take a third of the row whatever
        // their label lengths.
        commands.forEach { SyncPairCommandButton(it, textStyle, Modifier.weight(1f)) }
    }
}

/**
 * Builds the commands in a fixed order: Edit, then Update Cloud Device only when onCloud is given,
 * then Remove. Remove stays visible but is disabled when canRemove is false.
 */
@Composable
fun SyncFolderPairActions(
    style: TextStyle,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    canRemove: Boolean = true,
    onCloud: (() -> Unit)? = null
) =
    SyncInlinePairActions(
        buildList {
            add(SyncPairCommand("Edit", onClick = onEdit))
            if (onCloud != null) add(
                SyncPairCommand(
                    "Update Cloud Device",
                    onClick = onCloud
                )
            )
            add(SyncPairCommand("Remove", enabled = canRemove, onClick = onRemove))
        },
        style
    )

/**
 * Returns a command only when a callback exists, the request is not received and the status is
 * exactly "pending". For example, received=false with status "pending" gives a command, while a
 * null status or received=true gives null.
 */
internal fun syncFolderResendCommand(
    received: Boolean,
    status: String?,
    onResend: (() -> Unit)?
): SyncPairCommand? = onResend
    ?.takeIf { !received && status == "pending" }
    ?.let { action -> SyncPairCommand("Resend request", onClick = action) }

@Composable
fun SyncPairControls(
    mode: String,
    targetName: String,
    included: Boolean,
    enableAvailable: Boolean,
    run: SyncPairCommand,
    onEnable: (Boolean) -> Unit,
    modeStyle: TextStyle,
    commandStyle: TextStyle,
    resend: SyncPairCommand? = null,
    icon: @Composable () -> Unit
) {
    val colors = MaterialTheme.colorScheme

    // Resend, when present, comes before run, and the toggle always comes last. Its accessibility
    // text names the target because its visible label is empty.
    @Composable
    fun RowScope.Commands() {
        resend?.let { SyncPairCommandButton(it, commandStyle) }
        SyncPairCommandButton(run, commandStyle)
        SettingsToggleRow(
            "", included, enableAvailable,
            modeStyle, colors.primary, colors.onPrimary, colors.surfaceVariant,
            colors.onSurfaceVariant, colors.outline, Modifier, 48.dp,
            "Enable sync for $targetName",
            true, onEnable
        )
    }

    @Composable
    fun RowScope.ModeLabel() {
        icon()
        BasicText(
            mode,
            Modifier
                .weight(1f)
                .padding(start = 12.dp, end = 8.dp),
            modeStyle
        )
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below this width the label is stacked above the commands.
        val columns = maxWidth >= if (resend == null) 240.dp else 330.dp
        // The resend button raises the threshold. At a width of 300dp, the row stays single
        // without resend (300 ≥ 240) but stacks with it (300 < 330).
        if (columns) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ModeLabel()
                Commands()
            }
        } else Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ModeLabel()
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) { Commands() }
        }
    }
}

@Composable
fun SyncPairedDevicesHeading(
    count: Int,
    limit: Int,
    textStyle: TextStyle,
    commandStyle: TextStyle,
    countStyle: TextStyle = textStyle,
    onUpgrade: () -> Unit,
    onAdd: () -> Unit
) {
    // Each capacity result maps to a callback. PAIR calls onAdd, UPGRADE calls onUpgrade, and FULL
    // gives null.
    val action = SyncDeviceCapacity.addAction(count, limit)
    val add = when (action) {
        SyncDeviceCapacity.AddAction.PAIR -> onAdd
        SyncDeviceCapacity.AddAction.UPGRADE -> onUpgrade
        SyncDeviceCapacity.AddAction.FULL -> null
    }
    Row(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            BasicText(
                "Paired devices",
                Modifier.semantics { heading() },
                textStyle)
            BasicText("$count of $limit devices", style = countStyle)
        }
        // The button is always shown. It is disabled only when add is null, and the click lambda
        // guards with a safe call for the same case.
        SyncPairCommandButton(
            SyncPairCommand(
                "+ Add",
                enabled = add != null,
                onClick = { add?.invoke() }),
            commandStyle)
    }
}
