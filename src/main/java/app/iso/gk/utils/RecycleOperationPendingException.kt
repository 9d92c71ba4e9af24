/*
 * An IOException subclass that always carries a message and a cause, and can be extended.
 */
package app.iso.gk.utils

import java.io.IOException

open class RecycleOperationPendingException(message: String, cause: Exception) : IOException(message, cause)
