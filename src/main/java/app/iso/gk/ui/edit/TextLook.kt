/*
 * Lists the editor's text looks, each with a display label and a typeface. OUTLINE, SHADOW, LABEL
 * and NEON use the default typeface.
 */
package app.iso.gk.ui.edit

import android.graphics.Typeface

/** Text appearances offered for editor text. */
enum class TextLook(
    val label: String
) {
    CLASSIC("Classic"),
    BOLD("Bold"),
    ROUNDED("Rounded"),
    SERIF("Serif"),
    MONO("Mono"),
    OUTLINE("Outline"),
    SHADOW("Shadow"),
    LABEL("Label"),
    NEON("Neon");

    fun typeface(): Typeface = when (this) {
        BOLD -> Typeface.DEFAULT_BOLD
        ROUNDED -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        SERIF -> Typeface.SERIF
        MONO -> Typeface.MONOSPACE
        else -> Typeface.DEFAULT
    }

    companion object {
        /**
         * Matches the constant's name, not its label, so any unknown string gives CLASSIC.
         */
        fun stored(value: String): TextLook = entries.firstOrNull { it.name == value } ?: CLASSIC
    }
}
