package app.obvoto.shared.controls

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Section label exposed to accessibility services as a heading. */
@Composable
fun SettingsSectionHeading(title: String, style: TextStyle, modifier: Modifier = Modifier) = BasicText(title, modifier.fillMaxWidth().padding(top=24.dp,bottom=8.dp).semantics{heading()}, style)
