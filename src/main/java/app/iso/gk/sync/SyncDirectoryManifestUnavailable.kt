/*
 * Wraps a changed-file error as an IllegalStateException, keeping its message and cause.
 */
package app.iso.gk.sync

internal class SyncDirectoryManifestUnavailable(cause: SyncBatchFileChanged) :
    IllegalStateException(cause.message, cause)
