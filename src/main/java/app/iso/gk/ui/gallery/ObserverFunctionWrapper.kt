package app.iso.gk.ui.gallery

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Wraps a `(T) -> Unit` lambda into an `androidx.lifecycle.Observer<T>`.
 *
 * Two observers that are both function adapters are equal when they wrap the same function.
 */
internal class ObserverFunctionWrapper<T>(
    private val function: (T) -> Unit,
) : Observer<T>, FunctionAdapter {

    /**
     * Exposes the wrapped lambda so equality can compare wrappers by function.
     */
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) = function(value)

    /**
     * Two wrappers around the same lambda are equal, so an observer built from that lambda matches
     * this one on removal.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
