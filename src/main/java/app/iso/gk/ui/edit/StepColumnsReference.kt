/*
 * Wraps an EditorMediaPicker as a one-argument function object, so invoke(direction) calls
 * stepColumns on that picker with the same value.
 */
package app.iso.gk.ui.edit

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to EditorMediaPicker.stepColumns
internal class StepColumnsReference(picker: EditorMediaPicker) :
    FunctionReferenceImpl(1, picker, EditorMediaPicker::class.java, "stepColumns", "stepColumns(I)V", 0),
    Function1<Int, Unit>
{
    override fun invoke(direction: Int) {
        (this.receiver as EditorMediaPicker).stepColumns(direction)
        return
    }
}
