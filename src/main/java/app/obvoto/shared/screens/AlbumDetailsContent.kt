/*
 * Shows album details as text the user can select and copy, using the caller's style or the
 * ambient text style by default.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

@Composable
fun AlbumDetailsContent(
    details: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
) {
    // The modifier goes on the selection container, not on the Text inside it.
    SelectionContainer(modifier = modifier) {
        Text(
            text = details,
            style = style,
        )
    }
}
