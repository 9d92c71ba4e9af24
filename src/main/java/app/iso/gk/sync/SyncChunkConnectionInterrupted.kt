package app.iso.gk.sync

// Thrown when the sync connection drops during a file transfer.
internal class SyncChunkConnectionInterrupted(cause: Throwable) :
    Exception("Sync connection interrupted during file transfer", cause)
