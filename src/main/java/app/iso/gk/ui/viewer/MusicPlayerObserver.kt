package app.iso.gk.ui.viewer

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** Observer that forwards each value to [function] and compares equal by the wrapped function. */
internal class MusicPlayerObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Any Observer adapter wrapping the same function counts as equal, and hashCode matches, so
     * identity follows the function rather than this wrapper.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) return false
        return getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    /**
     * Forwards every value unchanged; equality below depends only on the wrapped function.
     */
    override fun onChanged(value: Any?) {
        function(value)
    }
}
