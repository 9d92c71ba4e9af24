/*
 * Forwards a section index to the activity's selectSection as a one-argument function object.
 */
package app.iso.gk.ui.edit

internal class TextCompositionActivitySelectSection(private val `receiver` : TextCompositionActivity) : Function1 < Int , Unit > {

    override fun invoke(index : Int) {
        return `receiver` . selectSection ( index )
    }

}
