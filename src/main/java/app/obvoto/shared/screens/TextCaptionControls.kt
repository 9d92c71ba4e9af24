/*
 * Renders a caption-speed panel with two parts: a toggle for showing captions one word at a time,
 * and a minus/plus stepper around the current words-per-second rate. The placement value picks the
 * layout. TIMING draws a rounded surface card with two-line descriptions, narrow inline steppers
 * and a divider line. MOTION drops the toggle row. Any other placement shows the toggle followed
 * by a section label. The stepper only reports -1 or +1 through onStep and never changes rate
 * itself, so the displayed value changes only when the caller passes a new rate.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

/**
 * The enabled flag gates the toggle and both steppers together. Screen-reader labels come from
 * placement.switchLabel, placement.slower and placement.faster rather than from the visible text.
 */
@Composable
fun TextCaptionControls(
  placement: CaptionControlsPlacement,
  wordCaptions: Boolean,
  rate: Double,
  enabled: Boolean,
  textStyle: TextStyle,
  surface: Color,
  controlBackground: Color,
  onToggle: (Boolean) -> Unit,
  onStep: (Int) -> Unit,
) {
  // The timing and motion flags can never both be true. A placement such as ENTRY leaves both
  // false and takes the default branch of every condition below.
  val timing = placement == CaptionControlsPlacement.TIMING
  val motion = placement == CaptionControlsPlacement.MOTION
  Column(
    modifier =
      if (timing) {
        Modifier.fillMaxWidth().background(surface, RoundedCornerShape(16.dp)).padding(horizontal = 8.dp, vertical = 6.dp)
      } else {
        Modifier.fillMaxWidth()
      },
  ) {
    if (!motion) {
      val colors = MaterialTheme.colorScheme
      Row(
        modifier = Modifier.heightIn(min = if (timing) 52.dp else 48.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        BasicText(if (timing) "One word at a time\nShows words in sequence" else "One word at a time", modifier = Modifier.weight(1f), style = textStyle.copy(fontSize = if (timing) 13.sp else 14.sp))
        // The toggle's own label is an empty string because the BasicText beside it shows the
        // wording, while accessibilityLabel gives screen readers their text.
        SettingsToggleRow("", wordCaptions, enabled, textStyle, colors.primary, colors.onPrimary, colors.surfaceVariant, colors.onSurfaceVariant, colors.outline, minHeight = 48.dp, onCheckedChange = onToggle, accessibilityLabel = placement.switchLabel)
      }
    }
    // Thin separator line in the timing layout, a section label otherwise
    if (timing) Box(Modifier.fillMaxWidth().height(1.dp).background(textStyle.color.copy(alpha = 0.12f))) else BasicText("Words per second", modifier = Modifier.padding(start = if (motion) 4.dp else 8.dp, top = if (motion) 12.dp else 8.dp, bottom = if (motion) 4.dp else 8.dp), style = textStyle.copy(fontSize = if (motion) 14.sp else 13.sp))
    // In timing, the description takes the leftover width and the steppers sit at the right. In
    // other placements, the rate box takes the weight between the two steppers instead.
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = if (timing) 56.dp else 48.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
      if (timing) BasicText("Words per second\nHow fast words appear", modifier = Modifier.weight(1f), style = textStyle.copy(fontSize = 12.sp))
      CaptionStep("−", placement.slower, timing, enabled, textStyle, controlBackground) { onStep(-1) }
      // Only ENTRY paints the rate readout with the surface colour; every other placement leaves
      // it transparent.
      Box(
        modifier = (if (timing) Modifier.width(90.dp) else Modifier.weight(1f)).heightIn(min = 48.dp).background(if (placement == CaptionControlsPlacement.ENTRY) surface else Color.Transparent, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
      ) {
        // The rate uses Double's default formatting, so 2.0 appears as "2.0 words/sec". In timing,
        // the text drops to 45% alpha when wordCaptions is false, even though the steppers stay
        // clickable.
        BasicText("$rate words/sec", style = textStyle.copy(color = textStyle.color.copy(alpha = if (timing && !wordCaptions) 0.45f else 1f), fontSize = if (timing) 12.sp else 14.sp, textAlign = TextAlign.Center))
      }
      CaptionStep("+", placement.faster, timing, enabled, textStyle, controlBackground) { onStep(1) }
    }
  }
}

/**
 * Draws a square-ish button at least 48dp tall, 40dp wide when inline and 48dp otherwise. The
 * label becomes its content description, and clicks are ignored while enabled is false.
 */
@Composable
private fun CaptionStep(
  symbol: String,
  label: String,
  inline: Boolean,
  enabled: Boolean,
  textStyle: TextStyle,
  background: Color,
  onStep: () -> Unit,
) {
  Box(
    modifier = Modifier.width(if (inline) 40.dp else 48.dp).heightIn(min = 48.dp).background(background, RoundedCornerShape(16.dp))
      .semantics { contentDescription = label }
      .clickable(enabled = enabled, role = Role.Button, onClick = onStep),
    contentAlignment = Alignment.Center,
  ) { BasicText(symbol, style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center)) }
}
