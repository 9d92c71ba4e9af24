/*
 * Adapts a plain callback into a LiveData Observer that forwards each value.
 */
package app.iso.gk.ui.offcanvas

import androidx.lifecycle.Observer

internal class SettingsObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    /**
     * Equal callbacks make equal observers; hashCode below stays consistent with this.
     */
    override fun equals(other: Any?) = other is SettingsObserver && function == other.function

    override fun hashCode() = function.hashCode()
}
