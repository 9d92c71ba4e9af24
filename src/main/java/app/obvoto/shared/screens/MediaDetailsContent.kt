/*
 * Builds a media details screen from a list of label/value fields. MediaDetailsPage stacks a
 * shadowed header with a back action above a scrolling area. That area holds a width-capped card
 * with an optional preview slot and, below it, a nested surface that renders the fields through
 * MediaDetailsFields in stacked mode. MediaDetailsFields also has an inline mode, where labelled
 * fields read "label: value" and unlabelled ones are bold. mediaResolutionLabel turns pixel
 * dimensions into text, or null when either side is not positive.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader

/**
 * Returns null unless both sides are positive: (1920, 1080) gives "1920 × 1080", while (0, 1080)
 * or (-1, 5) gives null.
 */
fun mediaResolutionLabel(width: Int, height: Int): String? =
    if (width > 0 && height > 0) "$width × $height" else null

/**
 * Stacked mode sets column spacing to zero because dividers with 12.dp vertical padding separate
 * the items; inline mode spaces its one-line items 10.dp apart.
 */
@Composable
fun MediaDetailsFields(
    fields: List<MediaDetailField>,
    modifier: Modifier = Modifier,
    stacked: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (stacked) 0.dp else 10.dp),
    ) {
        fields.forEachIndexed { index, field ->
            if (stacked) {
                // Dividers go only between items, never before the first, so three fields get two
                // dividers.
                if (index > 0) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                }
                // The small label line appears only when the field has a label; the value line
                // always follows in a larger style.
                field.label?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = field.value,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                // An unlabelled field prints only its value in bold; a labelled one joins both on
                // one line, e.g. label "Size" and value "2 MB" give "Size: 2 MB".
                if (field.label == null) {
                    Text(
                        text = field.value,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    Text("${field.label}: ${field.value}")
                }
            }
        }
    }
}

@Composable
fun MediaDetailsPage(
    title: String,
    backLabel: String,
    fields: List<MediaDetailField>,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    preview: (@Composable (Modifier) -> Unit)? = null,
) {
    // The outer card and the inner fields surface use the same shape, so their corners match.
    val cardShape = RoundedCornerShape(26.dp)
    Column(modifier = modifier.fillMaxSize()) {
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 6.dp,
        ) {
            ScreenHeader(
                title = title,
                titleStyle = MaterialTheme.typography.headlineSmall.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    fontSize = 20.sp,
                ),
                modifier = Modifier.padding(start = 4.dp),
                titlePadding = 0.dp,
                navigation = {
                    HeaderAction(
                        label = backLabel,
                        onClick = onBack,
                        icon = backIcon,
                    )
                },
            )
        }
        // weight(1f) gives the scroll area all the height left under the header. The padding comes
        // after verticalScroll, so the 26.dp inset scrolls with the content rather than framing
        // the viewport.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(26.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The card fills the width up to 680.dp; on wider areas TopCenter alignment centres it
            // horizontally.
            Surface(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth(),
                shape = cardShape,
                color = MaterialTheme.colorScheme.surfaceContainer,
                shadowElevation = 6.dp,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The preview slot receives a 156.dp size modifier inside 36.dp vertical
                    // padding; without a preview the fields surface starts at the card's top.
                    preview?.let {
                        Box(
                            modifier = Modifier.padding(vertical = 36.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            it(Modifier.size(156.dp))
                        }
                    }
                    // The fields surface casts a shadow only when a preview sits above it;
                    // otherwise it lies flat on the card.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = cardShape,
                        color = MaterialTheme.colorScheme.surface,
                        shadowElevation = if (preview == null) 0.dp else 6.dp,
                    ) {
                        // Always stacked here, so each field gets its own label and value lines
                        // with dividers between fields.
                        MediaDetailsFields(
                            fields = fields,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(26.dp),
                            stacked = true,
                        )
                    }
                }
            }
        }
    }
}
