/*
 * Stores file transfer traces as one JSON object per line, appending under a shared lock and
 * reading back newest first with one entry per id.
 */
package app.iso.gk.sync

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

internal object SyncFileHistory {
    private val lock = Any()

    private fun file(c: Context) = File(c.filesDir, "sync-file-history.jsonl")

    fun record(c: Context, trace: SyncFileTrace) = synchronized(lock) {
        file(c).appendText(trace.json().toString() + "\n")
    }

    // Reads the file backwards so the newest entries come first; the first entry seen per id wins.
    fun recent(c: Context, limit: Int = 100): List<SyncFileTrace> = synchronized(lock) {
        // limit must be 1 to 2000; anything else throws IllegalArgumentException.
        require(limit in 1..2_000)
        val source = file(c)
        if (!source.isFile) return@synchronized emptyList()
        val result = LinkedHashMap<String, SyncFileTrace>()
        RandomAccessFile(source, "r").use { reader ->
            var position = reader.length()
            val line = ByteArrayOutputStream()
            // Bytes of a line are collected in reverse, so the array is flipped before decoding;
            // unparseable lines are skipped.
            fun add() {
                if (line.size() == 0) return
                val bytes = line.toByteArray().reversedArray()
                line.reset()
                runCatching { SyncFileTrace.read(JSONObject(String(bytes))) }.getOrNull()
                    ?.takeIf { result[it.id] == null }
                    ?.let { result[it.id] = it }
            }
            while (position > 0 && result.size < limit) {
                // Reads 8 KiB blocks from the end toward the start, the last block being whatever
                // remains.
                val chunk = minOf(8192L, position).toInt()
                position -= chunk
                reader.seek(position)
                val buffer = ByteArray(chunk)
                reader.readFully(buffer)
                for (index in buffer.indices.reversed()) {
                    val byte = buffer[index]
                    if (byte == '\n'.code.toByte()) add()
                    else line.write(byte.toInt())
                    if (result.size >= limit) break
                }
            }
            // The oldest line has no newline before it, so it is flushed here once the file start
            // is reached.
            if (result.size < limit) add()
        }
        result.values.toList()
    }
}
