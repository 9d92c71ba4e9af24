/*
 * Adapts a Bluetooth server socket, plus a queue of sockets that is filled elsewhere, to
 * SyncTransport.Listener. accept prefers a queued socket, otherwise waits one second on the server
 * socket, and wraps the result as a Socket. close drains and closes the queue under the queue's
 * lock while clearing the shared open flag.
 */
package app.iso.gk.sync

import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

internal class SyncTransportBluetoothListener(
    private val incoming: ArrayBlockingQueue<BluetoothSocket>,
    private val serverSocket: BluetoothServerSocket,
    private val context: Context,
    private val leListener: SyncBluetoothLeListener?,
    private val open: AtomicBoolean
) : SyncTransport.Listener {
    @Volatile
    override var isClosed = false

    override fun accept(): Socket {
        try {
            val socket = incoming.poll() ?: serverSocket.accept(1_000)
            return SyncTransport.BluetoothStream(socket!!)
        } catch (error: IOException) {
            // While the listener is open and the adapter is enabled, the IOException from the
            // one-second wait is rethrown as SocketTimeoutException with its cause kept.
            if (!isClosed && SyncTransport.adapter(context).isEnabled) {
                throw SocketTimeoutException("Bluetooth accept timed out").apply {
                    initCause(error)
                }
            }
            throw error
        }
    }

    override fun close() {
        isClosed = true
        synchronized(incoming) {
            open.set(false)
            var socket = incoming.poll()
            while (socket != null) {
                socket.close()
                socket = incoming.poll()
            }
        }
        leListener?.close()
        serverSocket.close()
    }
}
