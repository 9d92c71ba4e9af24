/*
 * Builds the Compose building blocks of a device-pairing screen. The panel picks a pairing method
 * and shows the matching slot for the code, QR or NFC section. Those sections build rows of
 * commands through the shared action row and add instruction notices. The invitation, entry,
 * dialog, confirmation and progress pieces are stateless. Each one draws what its parameters say
 * and reports taps back through callbacks, so callers own all pairing state.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

/**
 * Lays out commands side by side, each with weight 1f, so they split the width equally after
 * spacing. For example, two commands with 6.dp spacing each get half of the row width minus 3.dp.
 * The filled flag picks between a Material Button and SyncPairCommandButton for every command in
 * the row.
 */
@Composable fun SyncPairingActionRow(commands: List<SyncPairCommand>, style: TextStyle, filled: Boolean = false, spacing: Dp = 6.dp, icon: @Composable ((SyncPairCommand) -> Unit)? = null) {
  val colors = MaterialTheme.colorScheme
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing)) {
    // In the filled style, the optional icon is drawn before the label. The label colour is set by
    // hand: onSecondary when enabled, and onSurface at 38% alpha when disabled, because BasicText
    // does not pick up the button's content colour. The semantics block sets the accessibility
    // description from the command, not from its label.
    commands.forEach { command -> if (filled) Button(command.onClick, enabled = command.enabled, modifier = Modifier.weight(1f).heightIn(min = 56.dp).semantics { contentDescription = command.description }, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = colors.secondary, contentColor = colors.onSecondary)) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { icon?.invoke(command); BasicText(command.label, style = style.copy(color = if (command.enabled) colors.onSecondary else colors.onSurface.copy(alpha = 0.38f))) } } else SyncPairCommandButton(command, style, Modifier.weight(1f)) }
  }
}
@Composable fun SyncPairingInvitationNotice(text: String, style: TextStyle, modifier: Modifier = Modifier) = BasicText(text, style = style, modifier = modifier)
/**
 * Owns no selection state. It draws the tabs from methods and routes any change back through
 * onSelect, and the caller must feed the new value back in as selected.
 */
@Composable fun SyncPairingPanel(
  methods: List<SyncPairingMethod>,
  selected: SyncPairingMethod,
  visible: Boolean,
  busy: Boolean,
  onSelect: (SyncPairingMethod) -> Unit,
  heading: @Composable (String) -> Unit,
  nativeTabs: (@Composable (labels: List<String>, selected: String, onSelect: (String) -> Unit) -> Unit)? = null,
  beforeActions: @Composable () -> Unit = {},
  code: @Composable () -> Unit,
  qr: @Composable (Boolean) -> Unit,
  nfc: @Composable () -> Unit = {},
  keepQrInvitationVisible: Boolean = false,
  modifier: Modifier = Modifier,
) {
  // If the caller's selection is not among the offered methods, CODE is used instead. For example,
  // selected NFC with methods [CODE, QR] draws the code section and highlights the CODE tab.
  val effectiveMethod = selected.takeIf { it in methods } ?: SyncPairingMethod.CODE
  // Ignores a selection while busy, when it repeats the current method, or when it is not offered.
  // It is remembered with all four inputs as keys, so the guard is rebuilt whenever any of them
  // changes.
  val rememberedSelect = remember(busy, effectiveMethod, methods, onSelect) { { next: SyncPairingMethod -> if (!busy && next != effectiveMethod && next in methods) onSelect(next) } }
  // Tabs and swipes always call the latest selection handler.
  val currentSelect = rememberUpdatedState(rememberedSelect)
  Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    if (visible) {
      heading("Pair a new device")
      if (methods.size > 1) {
        val labels = methods.map(SyncPairingMethod::label)
        // Maps a tab label back to its method by the first match. A label that matches nothing is
        // ignored, and duplicate labels always resolve to the earlier method. The trailing Unit
        // keeps the lambda's type as (String) -> Unit.
        val labelSelect = remember(methods, currentSelect) { { label: String -> methods.firstOrNull { it.label == label }?.let { currentSelect.value(it) }; Unit } }
        val currentIndex = methods.indexOf(effectiveMethod)
        val methodCount = methods.size
        // Swipe paging gives an index, which is looked up in methods directly, so it must lie in 0
        // until methodCount. The guarded handler then still drops repeats and busy states.
        val pageSelect = remember(currentSelect, methods) { { index: Int -> currentSelect.value(methods[index]) } }
        val selectedLabel = effectiveMethod.label
        // A caller-supplied nativeTabs slot fully replaces SectionTabs. The adjacent-tab swipe is
        // attached only on the SectionTabs path, so native tabs get no swipe from here.
        if (nativeTabs != null) nativeTabs(labels, selectedLabel, labelSelect) else SectionTabs(labels, selectedLabel, labelSelect, Modifier.adjacentTabSwipe(currentIndex, methodCount, onSelect = pageSelect))
      }
    }
    // Rendered whether or not the panel is visible, and always before the method section.
    beforeActions()
    when (effectiveMethod) {
      SyncPairingMethod.CODE -> if (visible) code()
      // QR is the only method that can draw while the panel is hidden, when
      // keepQrInvitationVisible is set. The slot receives visible so it can tell the two cases
      // apart.
      SyncPairingMethod.QR -> if (visible || keepQrInvitationVisible) qr(visible)
      SyncPairingMethod.NFC -> if (visible) nfc()
    }
  }
}

/**
 * Draws the instructions, then one row with the create and enter commands, then the invitation
 * slot. Create is disabled while creating is true, and Enter code follows canEnter.
 */
@Composable fun SyncPairingCodeSection(createLabel: String, textStyle: TextStyle, actionStyle: TextStyle, creating: Boolean, canEnter: Boolean, onCreate: () -> Unit, onEnter: () -> Unit, filled: Boolean = false, noticePadding: Dp = 0.dp, invitation: @Composable () -> Unit = {}) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
  SyncPairingInvitationNotice("Create a code on the Cloud device and enter it on the other device. Compare the verification codes, then tap Accept on the device that created the invitation.", textStyle, Modifier.padding(vertical = noticePadding))
  SyncPairingActionRow(listOf(SyncPairCommand(createLabel, !creating, onClick = onCreate), SyncPairCommand("Enter code", canEnter, onClick = onEnter)), actionStyle, filled = filled, icon = null)
  invitation()
}

/**
 * Draws the invitation slot first, then the action rows only when showActions is true. Scan and
 * Enter code are added only when their callbacks are non-null.
 */
@Composable fun SyncPairingQrSection(showLabel: String, imageLabel: String, textStyle: TextStyle, actionStyle: TextStyle, canShow: Boolean, onShow: () -> Unit, onScan: (() -> Unit)?, onChooseImage: () -> Unit, onEnterCode: (() -> Unit)? = null, canScan: Boolean = true, filled: Boolean = false, noticePadding: Dp = 0.dp, showActions: Boolean = true, showIcon: @Composable () -> Unit = {}, scanIcon: @Composable () -> Unit = {}, imageIcon: @Composable () -> Unit = {}, invitation: @Composable () -> Unit = {}) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
  invitation()
  if (showActions) {
    // The icon is chosen by comparing labels. The command labelled showLabel gets showIcon, and
    // any other gets scanIcon. If showLabel were "Scan QR code", both buttons would get showIcon.
    SyncPairingActionRow(buildList { add(SyncPairCommand(showLabel, canShow, onClick = onShow)); if (onScan != null) add(SyncPairCommand("Scan QR code", canScan, onClick = onScan)) }, actionStyle, filled = filled, icon = { command -> if (command.label == showLabel) showIcon() else scanIcon() })
    // With onEnterCode present, the notice sits between the two rows. Without it, the same text is
    // drawn after them by the later branch, so it appears once either way.
    if (onEnterCode != null) SyncPairingInvitationNotice("Show the code on the Node and scan it on the Cloud device. Compare the verification code on both devices before accepting.", textStyle, Modifier.padding(vertical = noticePadding))
    // The image chooser and Enter code are both gated on canScan, not canShow. Only the image
    // command gets an icon, because the lambda draws nothing for other labels.
    SyncPairingActionRow(buildList { add(SyncPairCommand(imageLabel, canScan, onClick = onChooseImage)); if (onEnterCode != null) add(SyncPairCommand("Enter code", canScan, onClick = onEnterCode)) }, actionStyle, filled = filled, icon = { command -> if (command.label == imageLabel) imageIcon() })
    if (onEnterCode == null) SyncPairingInvitationNotice("Show the code on the Node and scan it on the Cloud device. Compare the verification code on both devices before accepting.", textStyle, Modifier.padding(vertical = noticePadding))
  }
}

/**
 * Stacks the status text, a filled row with no spacing, and the instructions. Both commands are
 * enabled only when supported is true.
 */
@Composable fun SyncNfcPairingActions(status: String, supported: Boolean, bodyStyle: TextStyle, controlStyle: TextStyle, onInvite: () -> Unit, onSettings: () -> Unit) = Column(horizontalAlignment = Alignment.Start) {
  SyncPairingInvitationNotice(status, controlStyle, Modifier.padding(12.dp))
  SyncPairingActionRow(listOf(SyncPairCommand("Cloud", supported, onClick = onInvite), SyncPairCommand("NFC settings", supported, onClick = onSettings)), controlStyle, filled = true, spacing = 0.dp, icon = null)
  SyncPairingInvitationNotice("Open NFC on both phones. Choose Cloud on just one phone; the other automatically receives. Both people must press Accept after comparing the same code. NFC shares only the invitation, not files.", bodyStyle, Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
}

/**
 * Uses secondary colours when useSecondary is true, and Material defaults otherwise.
 * Color.Unspecified in the label style lets Text fall back to the button's content colour instead
 * of the caller's style colour.
 */
@Composable fun SyncFoldersEmptyState(text: String, style: TextStyle, onPair: () -> Unit, modifier: Modifier = Modifier, textModifier: Modifier = Modifier, spacing: Dp = 10.dp, buttonHeight: Dp = 48.dp, buttonStyle: TextStyle = TextStyle.Default, useSecondary: Boolean = false) = Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.Start) { BasicText(text, style = style, modifier = textModifier); Button(onPair, modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight), shape = RoundedCornerShape(12.dp), colors = if (useSecondary) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary, contentColor = MaterialTheme.colorScheme.onSecondary) else ButtonDefaults.buttonColors()) { Text("Pair a device", style = buttonStyle.copy(color = Color.Unspecified)) } }

/**
 * The card heading uses the labelMedium typography but takes its colour from the caller's style.
 * The code is inside a SelectionContainer so it can be selected by hand. Copy and share are placed
 * in separate one-command rows, so each button spans the full width.
 */
@Composable fun SyncManualInvitation(code: String, notice: String, style: TextStyle, onCopy: () -> Unit, onShare: () -> Unit) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { BasicText("Pairing invitation", style = MaterialTheme.typography.labelMedium.copy(color = style.color)); SelectionContainer { BasicText(code, style = style) } } }; SyncPairingActionRow(listOf(SyncPairCommand("Copy code", onClick = onCopy)), style, filled = true, icon = null); SyncPairingActionRow(listOf(SyncPairCommand("Share code", onClick = onShare)), style, filled = true, icon = null); SyncPairingInvitationNotice(notice, style) }

/**
 * The image is omitted when bitmap is null, and Share is disabled in that case. When present, the
 * image is drawn on a white rounded background with 12.dp padding at 200.dp. Tapping it calls
 * onShare as well. Action labels are centred through a copied style.
 */
@Composable fun SyncQrInvitation(bitmap: ImageBitmap?, expiry: String, style: TextStyle, onShare: () -> Unit, onCopy: () -> Unit, onDone: () -> Unit) { val actionStyle = style.copy(textAlign = TextAlign.Center); OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp), shape = RoundedCornerShape(16.dp)) { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) { BasicText("Show QR code · Node", style = style.copy(fontWeight = FontWeight.Bold)); SyncPairingInvitationNotice("Scan this code on the other device. The scanning device becomes Cloud. Both devices must accept.", style); bitmap?.let { Image(it, contentDescription = null, modifier = Modifier.background(Color.White, RoundedCornerShape(12.dp)).clickable(role = Role.Button, onClick = onShare).semantics { contentDescription = "Pairing QR code · tap to share" }.padding(12.dp).size(200.dp)) }; SyncPairingInvitationNotice(expiry, style); SyncPairingActionRow(listOf(SyncPairCommand("Share QR code", bitmap != null, onClick = onShare)), actionStyle, filled = true, icon = null); SyncPairingActionRow(listOf(SyncPairCommand("Copy code", onClick = onCopy), SyncPairCommand("Done", onClick = onDone)), actionStyle, filled = true, icon = null) } } }

/**
 * The masked flag only controls PasswordVisualTransformation. The Password keyboard type and
 * disabled autocorrect apply in every case. The field grows from minLines up to six lines because
 * singleLine is false.
 */
@Composable fun SyncInvitationEntry(value: String, onValue: (String) -> Unit, style: TextStyle, label: String = "Pairing invitation", masked: Boolean = true, minLines: Int = 1) = OutlinedTextField(value = value, onValueChange = onValue, readOnly = false, textStyle = style, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), isError = false, visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = false, maxLines = 6, minLines = minLines)

/**
 * The dismiss request from back or an outside tap follows the same rule as the Cancel button. It
 * is ignored while connecting unless canCancelConnecting is true. Connect is disabled during
 * connecting and its label changes to "Connecting…". The body reuses the confirmation layout with
 * one identity line, then shows the progress and any error.
 */
@Composable fun SyncScannedInvitationDialog(name: String, deviceId: String, connecting: Boolean, onConnect: () -> Unit, onDismiss: () -> Unit, error: String? = null, progressMessage: String = "Contacting the other device…", canCancelConnecting: Boolean = false) { val dismissed = remember(connecting, canCancelConnecting, onDismiss) { { if (!connecting || canCancelConnecting) onDismiss() } }; AlertDialog(dismissed, title = {}, text = { val textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current); Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { SyncPairingConfirmation(listOf("Device ID: $deviceId"), "Connect to $name?", textStyle); if (connecting) Text(progressMessage); error?.let { Text(it, color = MaterialTheme.colorScheme.error) } } }, confirmButton = { TextButton(onConnect, enabled = !connecting) { Text(if (connecting) "Connecting…" else "Connect") } }, dismissButton = { TextButton(onDismiss, enabled = !connecting || canCancelConnecting) { Text("Cancel") } }) }

/**
 * Everything after the instructions depends on code being non-null. codeStatus and the copy row
 * are nested inside that block, so copyCode without a code draws nothing. Close code is added only
 * alongside Copy, and the code is shown at 32sp, centred.
 */
@Composable fun SyncPairingConfirmation(identities: List<String>, instructions: String, style: TextStyle, code: String? = null, copyCode: (() -> Unit)? = null, closeCode: (() -> Unit)? = null, codeStatus: String? = null) = Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { identities.forEach { BasicText(it, style = style) }; BasicText(instructions, style = style); code?.let { selectedCode -> SelectionContainer { BasicText(selectedCode, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), style = style.copy(fontSize = 32.sp, lineHeight = 40.sp, textAlign = TextAlign.Center)) }; codeStatus?.let { BasicText(it, style = style) }; copyCode?.let { SyncPairingActionRow(buildList { add(SyncPairCommand("Copy", onClick = it)); if (closeCode != null) add(SyncPairCommand("Close code", description = "Close confirmation code", onClick = closeCode)) }, style.copy(color = MaterialTheme.colorScheme.primary), filled = false, icon = null) } } }

/**
 * The 36.dp spinner appears only while working is true, and the message is drawn below it full
 * width in both cases.
 */
@Composable fun SyncPairingConnectionProgress(message: String, working: Boolean, style: TextStyle) = Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) { if (working) CircularProgressIndicator(Modifier.size(36.dp)); BasicText(message, Modifier.fillMaxWidth(), style = style) }
