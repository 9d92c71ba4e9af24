/*
 * Exposes the activity's clockLabel as a function from a time value to its label string.
 */
package app.iso.gk.ui.edit

internal class TextCompositionActivityClockLabel(private val `receiver` : TextCompositionActivity) : Function1 < Long , String > {

    override fun invoke(time : Long) : String {
        return `receiver` . clockLabel ( time )
    }

}
