/*
 * Draws a horizontally scrolling row of chips, one for each selection group summary, each split
 * into a label area that calls onFocus and a remove area that calls onRemove. The compact flag
 * switches sizes, spacing, colors and corner radius between two layouts, and in compact mode a
 * thin divider appears between the two areas. Callers supply the accessibility text for both areas
 * and may pass their own list state and remove icon. An empty list draws nothing.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.iso.gk.utils.SelectionGroupSummary

@Composable
internal fun SelectionGroupStrip(
  groups: List<SelectionGroupSummary>,
  onFocus: (SelectionGroupSummary) -> Unit,
  onRemove: (SelectionGroupSummary) -> Unit,
  focusDescription: (SelectionGroupSummary) -> String,
  removeDescription: (SelectionGroupSummary) -> String,
  modifier: Modifier = Modifier,
  compact: Boolean = false,
  state: LazyListState = rememberLazyListState(),
  removeIcon: (@Composable (() -> Unit))? = null,
) {
  // Returning early means an empty list emits no LazyRow, so the passed modifier is never applied
  // either.
  if (groups.isEmpty()) return

  LazyRow(
    state = state,
    modifier = modifier,
    contentPadding =
      if (compact) PaddingValues(0.dp) else PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp),
    horizontalArrangement = if (compact) Arrangement.spacedBy(8.dp) else Arrangement.spacedBy(6.dp),
  ) {
    // Items are keyed by summary id, so ids must be unique within groups, because LazyRow rejects
    // a duplicate key. The keys also let the scroll position follow a chip when groups are
    // reordered or removed.
    items(groups.size, key = { groups[it].id }) { index ->
      val summary = groups[index]

      val colors = MaterialTheme.colorScheme

      val backdrop: Color =
        if (compact) {
          colors.surfaceVariant
        } else {
          colors.secondaryContainer
        }

      val normalHeight: Dp = 40.dp
      val compactHeight: Dp = 48.dp
      // Compact chips are taller (48 dp against 40 dp), but the background is inset 8 dp top and
      // bottom. The visible compact chip is therefore 32 dp high, while both touch areas fill the
      // full 48 dp.
      val height = if (compact) compactHeight else normalHeight
      val minLabelWidth = if (compact) 48.dp else 56.dp
      // In compact mode the remove area is 48 dp square, because it matches the 48 dp chip height.
      val trashWidth = if (compact) 48.dp else 32.dp
      val radius: Dp = if (compact) 8.dp else 20.dp

      // The background uses matchParentSize, so it takes the size the Row measures to: the label
      // width (56 to 180 dp normally) plus the remove width.
      Box(modifier = Modifier.height(height), contentAlignment = Alignment.TopStart) {
        // Background for the full chip area.
        Box(
          modifier =
            Modifier
              .matchParentSize()
              .padding(vertical = if (compact) 8.dp else 0.dp)
              .background(color = backdrop, shape = RoundedCornerShape(radius)),
        )

        // In normal mode the label and remove areas sit side by side with no divider.
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Label region (tap to focus).
          Box(
            modifier =
              Modifier
                .widthIn(min = minLabelWidth, max = 180.dp)
                .fillMaxHeight()
                .clickable(
                  enabled = summary.firstAdapterPosition != null,
                  role = Role.Button,
                  onClick = { onFocus(summary) },
                )
                .semantics(mergeDescendants = false) {
                  // The label and remove areas keep separate semantics nodes, so each is announced
                  // and activated on its own.
                  contentDescription = focusDescription(summary)
                }.padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
          ) {
            // Long labels are cut to one line with an ellipsis once the label area reaches its 180
            // dp maximum.
            Text(
              text = summary.label,
              style = MaterialTheme.typography.labelLarge,
              color = colors.onSurface,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              fontWeight = FontWeight.Medium,
            )
          }

          // Divider.
          if (compact) {
            // The divider is 24 dp high, so it stays shorter than the 32 dp visible compact
            // background.
            Box(
              modifier =
                Modifier
                  .size(width = 1.dp, height = 24.dp)
                  .background(colors.onSurface.copy(alpha = 0.25f)),
            )
          }

          // Remove region.
          Box(
            modifier =
              Modifier
                .width(trashWidth)
                .fillMaxHeight()
                .clickable(
                  role = Role.Button,
                  onClick = { onRemove(summary) },
                )
                .semantics(mergeDescendants = false) {
                  contentDescription = removeDescription(summary)
                },
            contentAlignment = Alignment.Center,
          ) {
            // Icon.
            if (removeIcon == null) {
              // Fallback close glyph when no icon is given.
              Text(
                text = "×",
                color = colors.onSurface,
                fontSize = 20.sp,
              )
            } else {
              // A caller's icon is centered in the remove area but is not resized, so its own size
              // decides how it fits.
              removeIcon()
            }
          }
        }
      }
    }
  }
}
