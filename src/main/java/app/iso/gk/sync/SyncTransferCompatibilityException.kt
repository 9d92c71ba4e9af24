/*
 * An IllegalStateException subtype for sync transfer errors, carrying a message and optional
 * cause.
 */
package app.iso.gk.sync

class SyncTransferCompatibilityException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
