/*
 * Lays out a paired-device entry as a full-width column that stacks the caller's identity,
 * commands and optional verification slots, then closes with a divider in the given color. The
 * verification text reads the theme's surface luminance to pick its accent color. Its wording and
 * behavior depend on whether a code is present. With a code, it shows the code and makes the text
 * selectable so it can be copied. Without one, it shows a short prompt to re-pair.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle

@Composable
fun SyncPairedDeviceCard(
    dividerColor: Color,
    identity: @Composable () -> Unit,
    commands: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    connectionVerification: @Composable () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Slots render in this fixed order. connectionVerification defaults to an empty lambda, so
        // when it is omitted only the divider follows commands.
        identity()
        commands()
        connectionVerification()
        HorizontalDivider(color = dividerColor)
    }
}

@Composable
fun SyncConnectionVerification(
    code: String?,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // Light accent on dark surfaces, dark accent on light ones
    val protectedColor = Color(if (MaterialTheme.colorScheme.surface.luminance() < .5f) 0xffffd166 else 0xff735100)
    // Centering overrides any alignment the caller set, and the caller's other style fields are
    // kept.
    val resolvedStyle = style.copy(textAlign = TextAlign.Center)
    val message = buildAnnotatedString {
        // Only the lead phrase takes the accent color, and the appended text keeps the style's own
        // color.
        withStyle(SpanStyle(color = protectedColor)) {
            append(if (code == null) "Encrypted device connection" else "End-to-end encrypted")
        }
        if (code == null) append(" · re-pair to enable key verification")
        else append(
            "\nCompare this code on both devices:\n" + code +
                "\nThis verifies the connection. It is not a recovery code. Private keys stay on the devices.",
        )
    }
    if (code == null) BasicText(
        text = message,
        modifier = modifier.fillMaxWidth(),
        style = resolvedStyle,
    ) else SelectionContainer(modifier.fillMaxWidth()) {
        BasicText(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            style = resolvedStyle,
        )
    }
}
