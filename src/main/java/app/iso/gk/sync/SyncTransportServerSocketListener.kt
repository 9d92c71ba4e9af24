/*
 * Passes SyncTransport.Listener calls straight to a plain ServerSocket, so accept blocks as that
 * socket's accept does.
 */
package app.iso.gk.sync

import java.net.ServerSocket
import java.net.Socket

internal class SyncTransportServerSocketListener(
    private val serverSocket: ServerSocket
) : SyncTransport.Listener {
    override fun accept(): Socket = serverSocket.accept()

    override fun close() = serverSocket.close()

    override val isClosed: Boolean
        get() = serverSocket.isClosed
}
