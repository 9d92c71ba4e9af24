/*
 * Decides whether a device's folder-pair list is open and draws the device header row. The row is
 * tappable only when a toggle callback is given, and ends with the caller's status content and an
 * up or down chevron.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * True if the user expanded this peer, or if work is busy on it. For example, with expanded empty,
 * activePeer "a" and busy true, peer "a" gives true and "b" gives false.
 */
fun syncFolderDeviceExpanded(
  peer: String,
  expanded: Set<String>,
  activePeer: String,
  busy: Boolean,
): Boolean = peer in expanded || (busy && peer == activePeer)

@Composable
fun SyncFolderDeviceHeader(
  expanded: Boolean,
  artwork: @Composable () -> Unit,
  identity: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  indicatorStyle: androidx.compose.ui.text.TextStyle =
    LocalTextStyle.current.copy(fontSize = 22.sp),
  onToggle: (() -> Unit)? = null,
  status: @Composable () -> Unit = {},
) {
  // Without onToggle the row gets no click handling. The click label describes the action the tap
  // will perform.
  val rowModifier = if (onToggle == null) modifier else modifier.clickable(
    onClickLabel = if (expanded) "Collapse folder pairs" else "Expand folder pairs",
    onClick = onToggle,
  )
  SyncDeviceRowLayout(modifier = rowModifier, artwork = artwork, identity = identity) {
    status()
    // The 44dp chevron box has its semantics cleared, so screen readers skip the glyph and rely on
    // the row's click label.
    Box(
      modifier = Modifier.size(44.dp).clearAndSetSemantics { },
      contentAlignment = Alignment.Center,
    ) {
      BasicText(if (expanded) "⌃" else "⌄", style = indicatorStyle)
    }
  }
}
