/*
 * Renders a single-line search field with a transparent background whose text is owned by the
 * caller: each edit goes out through onQuery, and the field shows only the query passed back in.
 * The keyboard's Search action calls onSubmit, and a clear action appears only while the query is
 * non-empty.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Both icon slots are required, and textStyle is shared by the typed text and the placeholder.
 */
@Composable
fun NotebookSearch(
    query: String,
    onQuery: (String) -> Unit,
    hint: String,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    searchIcon: @Composable () -> Unit,
    clearIcon: @Composable () -> Unit,
) {
    // The caller's modifier comes first, then full width and a 56dp minimum height are added.
    TextField(
        value = query,
        onValueChange = onQuery,
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        textStyle = textStyle,
        placeholder = {
            Text(text = hint, style = textStyle)
        },
        leadingIcon = searchIcon,
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Clearing sends an empty string through onQuery, so this action disappears only
                // once the caller's state feeds that empty query back.
                HeaderAction(label = "Clear search", onClick = { onQuery("") }, icon = clearIcon)
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
        ),
    )
}
