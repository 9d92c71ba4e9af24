/*
 * Adapts the activity's editScript into a function object that forwards each TextFieldValue it
 * receives.
 */
package app.iso.gk.ui.edit

import androidx.compose.ui.text.input.TextFieldValue

internal class TextCompositionActivityEditScript(private val `receiver` : TextCompositionActivity) : Function1 < TextFieldValue , Unit > {

    override fun invoke(value : TextFieldValue) {
        return `receiver` . editScript ( value )
    }

}
