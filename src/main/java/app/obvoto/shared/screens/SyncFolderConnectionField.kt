/*
 * Shows a heading and a connection picker for one folder's connection override. When managedBy is
 * set, the picker is disabled, falls back to the inherited connection if no override is chosen,
 * and a note names who manages it.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle
import app.iso.gk.sync.SyncConnectionChoices
import app.obvoto.shared.controls.SettingsSectionHeading

@Composable
fun SyncFolderConnectionField(
  selection: String,
  inherited: String,
  titleStyle: TextStyle,
  choiceStyle: androidx.compose.ui.text.TextStyle,
  onSelect: (String) -> Unit,
  enabled: Boolean = true,
  managedBy: String? = null,
) {
  // Only a selection accepted by allowsFolderOverride is shown; anything else becomes empty.
  var selected = if (SyncConnectionChoices.allowsFolderOverride(selection)) selection else ""
  // A blank selection shows the inherited value only in the managed case. Otherwise the empty
  // selection is passed through unchanged.
  if (managedBy != null) selected = selected.ifBlank { inherited }
  SettingsSectionHeading("Connection override", titleStyle)
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    SyncConnectionPicker(
      selected = selected,
      onSelect = onSelect,
      enabled = enabled && managedBy == null,
      compactStyle = choiceStyle,
      showDefault = true,
    )
    if (managedBy != null) BasicText("Connection managed by $managedBy.", style = choiceStyle)
  }
}
