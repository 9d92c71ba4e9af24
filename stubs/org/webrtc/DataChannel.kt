// Stand-in for WebRTC's data channel (org.webrtc, native code that cannot run on the JVM): the
// channel is a plain TCP socket between two running copies of the app. Each message is written as
// a flag byte (binary or text), a length and the bytes; messages are read once an observer is
// registered.
package org.webrtc

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class DataChannel internal constructor(private val label: String) {
    class Init {
        var ordered = true
    }

    class Buffer(val data: ByteBuffer, val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)

        fun onStateChange()

        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var state = State.CONNECTING
    @Volatile private var observer: Observer? = null
    private var socket: Socket? = null
    private var output: DataOutputStream? = null
    private var reading = false

    fun label() = label

    fun state() = state

    /** Messages are written through at once, so nothing waits in a buffer. */
    fun bufferedAmount(): Long = 0

    fun registerObserver(observer: Observer) {
        this.observer = observer
        startReading()
    }

    fun unregisterObserver() {
        observer = null
    }

    fun send(buffer: Buffer): Boolean {
        val out = output ?: return false
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        return try {
            synchronized(out) {
                out.writeByte(if (buffer.binary) 1 else 0)
                out.writeInt(bytes.size)
                out.write(bytes)
                out.flush()
            }
            true
        } catch (e: IOException) {
            close()
            false
        }
    }

    fun close() {
        synchronized(this) {
            if (state == State.CLOSED) return
            state = State.CLOSED
        }
        runCatching { socket?.close() }
        observer?.onStateChange()
    }

    fun dispose() = close()

    internal fun open(socket: Socket) {
        synchronized(this) {
            if (state == State.CLOSED) {
                socket.close()
                return
            }
            this.socket = socket
            output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
            state = State.OPEN
        }
        observer?.onStateChange()
        startReading()
    }

    private fun startReading() {
        val source = synchronized(this) {
            if (reading || observer == null) return
            socket?.also { reading = true } ?: return
        }
        thread(isDaemon = true, name = "datachannel-$label") {
            try {
                val input = DataInputStream(BufferedInputStream(source.getInputStream()))
                while (true) {
                    val binary = input.readByte().toInt() != 0
                    val bytes = ByteArray(input.readInt())
                    input.readFully(bytes)
                    observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), binary))
                }
            } catch (e: IOException) {
                close()
            }
        }
    }
}
