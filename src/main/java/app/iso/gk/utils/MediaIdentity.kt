/*
 * Turns a location string into an id that is always negative: hashCode 5 gives -6, 0 gives -1, and
 * negative hashes pass through unchanged.
 */
package app.iso.gk.utils

object MediaIdentity {
    fun externalId(location: String): Long {
        val signed = location.hashCode().toLong()
        return if (signed >= 0L) -signed - 1L else signed
    }
}
