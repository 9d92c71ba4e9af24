package app.iso.gk.sync

/** Thrown when a file changes during Sync preparation. */
class SyncBatchFileChanged : IllegalStateException("A file changed during Sync preparation")
