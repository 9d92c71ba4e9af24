/*
 * Wraps a lambda as a lifecycle Observer that forwards each value.
 */
package app.iso.gk.ui.offcanvas

import androidx.lifecycle.Observer

internal fun <T> observerFor(handler: (T) -> Unit): Observer<T> =
    Observer { value -> handler(value) }
