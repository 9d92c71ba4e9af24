/*
 * Draws a single-line BasicTextField whose decoration box lays out the leading icon, the text area
 * with the hint shown while empty, and an optional clear button. The caller owns the text: every
 * edit and every clear tap go through onValueChange, and the field shows whatever value is passed
 * back. Focus is driven by requestFocus through a remembered FocusRequester, and each focus change
 * is reported through onFocusChanged.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp

/**
 * A one-line search field with a leading icon and the hint while empty. [requestFocus] focuses it
 * (and with [autoKeyboard] shows the keyboard); the trailing content, when given, shows once there
 * is text and clears it on tap.
 */
@Composable
fun BrowseSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    leading: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = hint,
    requestFocus: Boolean = false,
    autoKeyboard: Boolean = false,
    onFocusChanged: (Boolean) -> Unit = {},
    trailing: (@Composable () -> Unit)? = null,
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on requestFocus, so it runs only when the flag changes. A change back to false does
    // not clear focus, and a true that stays true does not refocus.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            focus.requestFocus()
            // The keyboard controller may be null, and then nothing is shown.
            if (autoKeyboard) keyboard?.show()
        }
    }
    // The text takes the surrounding content color, and the hint reuses this style at 60% alpha.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .heightIn(min = 48.dp)
            .focusRequester(focus)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .semantics { this.contentDescription = contentDescription },
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        decorationBox = { field ->
            Row(
                Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading()
                // weight(1f) gives the text area all the width between the leading icon and the
                // clear button.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn under the field and disappears with the first character.
                    if (value.isEmpty()) Text(hint, style = textStyle.copy(color = textStyle.color.copy(alpha = 0.6f)), maxLines = 1)
                    field()
                }
                // Shown only when there is something to clear. The tap sends an empty string
                // through onValueChange.
                if (trailing != null && value.isNotEmpty()) {
                    Box(Modifier.clickable(role = Role.Button) { onValueChange("") }.padding(4.dp)) { trailing() }
                }
            }
        },
    )
}
