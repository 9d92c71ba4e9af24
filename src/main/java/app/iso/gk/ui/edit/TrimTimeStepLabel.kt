/*
 * Turns a TrimTimeStep's label method into a function from a time to its string.
 */
package app.iso.gk.ui.edit

import app.obvoto.shared.editor.TrimTimeStep

internal class TrimTimeStepLabel(private val `receiver` : TrimTimeStep) : Function1 < Long , String > {

    override fun invoke(time : Long) : String {
        return `receiver` . label ( time )
    }

}
