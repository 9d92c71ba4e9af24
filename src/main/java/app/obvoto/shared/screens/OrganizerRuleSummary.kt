/*
 * Draws a rules section: a heading with a hint that the first matching rule runs, and a rounded
 * placeholder card saying no rules exist yet. Both composables take an optional modifier and a
 * base text style, and change only the font size through copy, so the caller's colour and weight
 * carry through.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OrganizerRulesHeading(
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // The caller's modifier applies to the column only; each inner text gets a fresh modifier with
    // vertical padding.
    Column(modifier.fillMaxWidth()) {
        Text(
            text = "Your rules",
            modifier = Modifier.padding(vertical = 8.dp),
            style = style.copy(fontSize = 20.sp),
        )
        Text(
            text = "First matching rule runs. Use Run matching now to include existing files.",
            modifier = Modifier.padding(vertical = 8.dp),
            style = style.copy(fontSize = 13.sp),
        )
    }
}

@Composable
fun OrganizerEmptyRules(
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // The bottom padding comes after fillMaxWidth and outside the surface, so it spaces the card
    // from what follows rather than enlarging it.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Text(
            text = "No rules yet. Tap Add rule to choose your source and destination.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
            style = style.copy(fontSize = 15.sp),
        )
    }
}
