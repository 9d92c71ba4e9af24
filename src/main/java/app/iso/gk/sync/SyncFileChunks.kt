/*
 * Drives resumable file transfers in bounded chunks: picks the per-file chunk limit, loops read
 * then write from a resume offset, and flags when written data needs a disk checkpoint.
 */
package app.iso.gk.sync

internal object SyncFileChunks {
    const val preferredBytes = 64 * 1024
    const val maxBytes = 512 * 1024
    private const val balancedBytes = 256 * 1024
    private const val checkpointBytes = 4L * 1024 * 1024

    /**
     * Files under 4 MiB cap at 256 KiB, so size 1 MiB with 512 KiB negotiated gives 262144.
     */
    fun fileLimit(size: Long, negotiated: Int): Int =
        if (size >= 4L * 1024 * 1024) negotiated else minOf(256 * 1024, negotiated)

    fun needsDiskCheckpoint(offset: Long, count: Int, size: Long): Boolean {
        val end = offset + count
        // True on the final chunk or when the chunk reaches a new 4 MiB block: offset 4128768 plus
        // 131072 starts in block 0 and ends in block 1.
        return end == size || offset / checkpointBytes != end / checkpointBytes
    }

    fun transfer(
        size: Long,
        offset: Long,
        chunkLimit: Int,
        guard: () -> Unit,
        read: (Long) -> ByteArray,
        write: (Long, ByteArray) -> Unit,
        progress: (Long) -> Unit = {},
    ) {
        require(size >= 0 && offset in 0..size) { "Invalid Sync resume offset" }
        require(chunkLimit in 1..maxBytes) { "Invalid Sync chunk limit" }
        var completed = offset
        while (completed < size) {
            guard()
            val chunk = read(completed)
            check(chunk.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
            require(chunk.size <= chunkLimit && chunk.size <= size - completed) {
                "Sync chunk exceeds the agreed file size or chunk limit"
            }
            write(completed, chunk)
            completed += chunk.size
            progress(completed)
        }
    }

    fun advertisedLimit(bluetooth: Boolean) = if (bluetooth) balancedBytes else maxBytes
}
