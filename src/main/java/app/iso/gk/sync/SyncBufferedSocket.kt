/*
 * Adapts a message-based transport to java.net.Socket streams. Subclasses implement sendBytes and
 * closeTransport and pass arrivals to received. A reader consumes each queued message across as
 * many read calls as it needs. An atomic closed flag is shared by both streams: it blocks further
 * writes, ends reading once the queue drains, and lets close run its teardown only once.
 */
package app.iso.gk.sync

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class SyncBufferedSocket : Socket() {
    // Socket over a message transport: received chunks are queued for the input stream, and written bytes are
    // buffered until flush and then sent in chunks of at most 16 KiB.
    private val incoming = ArrayBlockingQueue<ByteArray>(128)
    private val pending = ByteArrayOutputStream()
    /**
     * frame is the message being read and offset is its next unread byte; when offset equals
     * frame.size, a new message must be taken.
     */
    private var frame = ByteArray(0)
    private var offset = 0
    private val closed = AtomicBoolean(false)
    /**
     * In milliseconds; zero makes reads wait without limit, as Socket does.
     */
    @Volatile private var timeout = 30_000

    protected fun received(bytes: ByteArray) {
        // Arrivals after close are dropped; a message over 131,072 bytes, or one that finds the
        // queue full, closes the whole socket.
        if (closed.get() || (bytes.size <= 131_072 && incoming.offer(bytes))) return
        close()
    }

    @Throws(IOException::class)
    protected abstract fun sendBytes(bytes: ByteArray)
    protected abstract fun closeTransport()

    override fun getSoTimeout(): Int = timeout
    override fun setSoTimeout(value: Int) { require(value >= 0); timeout = value }
    override fun isClosed(): Boolean = closed.get()
    override fun close() {
        if (closed.compareAndSet(false, true)) {
            // The empty array wakes a reader blocked in take or poll; read treats an empty frame
            // seen after close as end of stream.
            incoming.offer(ByteArray(0))
            closeTransport()
        }
    }

    private val input = object : InputStream() {
        @Throws(SocketTimeoutException::class)
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b) < 0) -1 else b[0].toInt() and 0xff
        }
        @Throws(SocketTimeoutException::class)
        override fun read(buffer: ByteArray, start: Int, length: Int): Int {
            if (length == 0) return 0
            while (offset == frame.size) {
                // Messages queued before close are still delivered; -1 is returned only once the
                // queue is empty.
                if (closed.get() && incoming.isEmpty()) return -1
                frame = if (timeout == 0) incoming.take() else incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
                    ?: throw SocketTimeoutException("Peer response timed out")
                offset = 0
                // An empty frame while the socket is still open is skipped: offset 0 equals size
                // 0, so the loop takes the next message.
                if (frame.isEmpty() && closed.get()) return -1
            }
            // Example: a 10-byte frame at offset 6 with length 8 copies 4 bytes, leaving the frame
            // exhausted for the next call.
            val count = minOf(length, frame.size - offset)
            System.arraycopy(frame, offset, buffer, start, count)
            offset += count
            return count
        }
    }

    private val output = object : OutputStream() {
        @Throws(SocketException::class)
        override fun write(value: Int) { requireOpenForWrite(); pending.write(value) }
        @Throws(SocketException::class)
        override fun write(buffer: ByteArray, start: Int, length: Int) {
            requireOpenForWrite()
            // Caps unflushed data at 2,097,216 bytes; an oversized write throws
            // IllegalArgumentException rather than SocketException.
            require(pending.size() + length <= 2_097_216)
            pending.write(buffer, start, length)
        }
        @Throws(IOException::class)
        override fun flush() {
            requireOpenForWrite()
            val message = pending.toByteArray()
            // pending is emptied before any chunk is sent, so writes made after this flush start a
            // fresh message.
            pending.reset()
            // Sends the buffered bytes in chunks of at most 16 KiB.
            var index = 0
            while (index < message.size) {
                // Example: a 40,000-byte message goes out as 16,384, 16,384 and 7,232 bytes.
                val end = minOf(index + 16_384, message.size)
                sendBytes(message.copyOfRange(index, end))
                index = end
            }
        }
    }

    @Throws(SocketException::class)
    private fun requireOpenForWrite() { if (closed.get()) throw SocketException("Sync connection closed") }
    override fun getInputStream(): InputStream = input
    override fun getOutputStream(): OutputStream = output
}
