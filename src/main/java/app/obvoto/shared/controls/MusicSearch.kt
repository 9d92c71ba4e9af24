/*
 * Two Compose controls for a song list: a single-line search field and an outlined sort button.
 * The search field is fully controlled: it shows the query it is given and reports each edit
 * through onQuery, so the caller must hold the text and pass the new value back. Submitting
 * happens only through the keyboard's Search action.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MusicSearch(
query: String,
onQuery: (String) -> Unit,
onSubmit: () -> Unit,
searchIcon: @Composable () -> Unit,
clearIcon: @Composable () -> Unit,
modifier: Modifier = Modifier,
label: String = "Search songs",
) {
// The caller's modifier comes first, then full width, a 52dp minimum height and the label as
// content description, so the field is still announced after the placeholder disappears.
val fieldModifier = modifier
.fillMaxWidth()
.heightIn(min = 52.dp)
.semantics { contentDescription = label }

val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)

// onSubmit gets no argument, so the caller reads the query from its own state.
val keyboardActions = KeyboardActions(onSearch = {
onSubmit()
})

// Transparent container and indicator colours remove the filled background and underline whether
// or not the field is focused.
val fieldColors = TextFieldDefaults.colors(
focusedContainerColor = Color.Transparent,
unfocusedContainerColor = Color.Transparent,
focusedIndicatorColor = Color.Transparent,
unfocusedIndicatorColor = Color.Transparent,
)
TextField(
value = query,
onValueChange = onQuery,
modifier = fieldModifier,
placeholder = { Text(label) },
leadingIcon = searchIcon,
trailingIcon = {
if (query.isNotEmpty()) {
// Shown only while the query is non-empty; clearing sends "" through onQuery and takes effect only
// once the caller passes the empty query back.
HeaderAction(
label = "Clear search",
onClick = { onQuery("") },
icon = clearIcon,
)
}
},
keyboardOptions = keyboardOptions,
keyboardActions = keyboardActions,
singleLine = true,
colors = fieldColors,
)
}

/**
 * The description sets what accessibility services announce, while the label is the visible text.
 */
@Composable
fun MusicSortButton(
onClick: () -> Unit,
modifier: Modifier = Modifier,
label: String = "Sort",
description: String = "Sort songs",
) {
val shape = RoundedCornerShape(8.dp)
val contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)

val buttonColors = ButtonDefaults.outlinedButtonColors(
contentColor = MaterialTheme.colorScheme.primary,
)
OutlinedButton(
onClick = onClick,
modifier = modifier.semantics { contentDescription = description },
shape = shape,
colors = buttonColors,
contentPadding = contentPadding,
) {
// Starts from the theme's labelLarge style and fixes size, weight, spacing and line height on top
// of it.
Text(
text = label,
style = MaterialTheme.typography.labelLarge.copy(
fontSize = 14.sp,
fontWeight = FontWeight.Medium,
letterSpacing = 0.1.sp,
lineHeight = 20.sp,
),
)
}
}
