/*
 * Wraps a value that can be read once: the first read returns it, and every later read returns
 * null.
 */
package app.iso.gk.utils

class SingleEvent<out T>(private val content: T) {
    private var handled = false
    fun getContentIfNotHandled(): T? = if (handled) null else { handled = true; content }
    val contentIfNotHandled: T? @JvmName("contentIfNotHandledValue") get() = getContentIfNotHandled()
}
