package app.obvoto.shared.controls

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

/** Colours of a secondary (non-primary) action button drawn on a given surface. */
data class SecondaryActionColors(val container: Color, val content: Color)

/** A light tint of the surface's contrasting ink as container, with that ink as content. */
fun secondaryActionColors(surface: Color): SecondaryActionColors {
    val ink = if (surface.luminance() < 0.5f) Color.White else Color.Black
    return SecondaryActionColors(
        container = ink.copy(alpha = 0.10f).compositeOver(surface),
        content = ink.copy(alpha = 0.87f).compositeOver(surface),
    )
}

/** The scheme with its secondary container roles set to [secondaryActionColors] of its surface. */
fun ColorScheme.withSharedSecondaryActions(): ColorScheme = secondaryActionColors(surface).let {
    copy(secondaryContainer = it.container, onSecondaryContainer = it.content)
}
