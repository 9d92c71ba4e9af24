package app.obvoto.shared.controls

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** Icons drawn as a font glyph, so they need no image resource. */
enum class GlyphName(val glyph: String) {
    Remove("\u2212"),
    Settings("\u2699"),
}

/** Draws [glyph] as text at [size]; it is decoration, the caller's button carries the label. */
@Composable
fun NativeIcon(glyph: GlyphName, size: TextUnit, modifier: Modifier = Modifier) {
    Text(glyph.glyph, modifier.clearAndSetSemantics { }, fontSize = size, lineHeight = size)
}

/** Spacing shared by the small tool controls. */
object Tokens {
    val spaceSmall = 8.dp
    val spaceLarge = 18.dp
}
