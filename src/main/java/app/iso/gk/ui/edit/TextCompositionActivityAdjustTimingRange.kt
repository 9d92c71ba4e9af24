/*
 * Wraps the activity's adjustTimingRange as a two-argument function object, so a caller passes a
 * boundary and time without holding the activity.
 */
package app.iso.gk.ui.edit

import app.obvoto.shared.screens.TextTimingBoundary

internal class TextCompositionActivityAdjustTimingRange(private val `receiver` : TextCompositionActivity) : Function2 < TextTimingBoundary , Long , Unit > {

    override fun invoke(boundary : TextTimingBoundary , time : Long) {
        return `receiver` . adjustTimingRange ( boundary , time )
    }

}
