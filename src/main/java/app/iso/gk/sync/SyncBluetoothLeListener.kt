/*
 * Opens an L2CAP server socket and advertises its PSM, with the device reference and port, as a
 * connectable LE service UUID. It passes each accepted socket to accept on a daemon thread.
 * Advertising failure, an accept error or a setup failure closes both the advertisement and the
 * socket.
 */
package app.iso.gk.sync

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import java.io.Closeable
import java.io.IOException

// Advertises an L2CAP channel over Bluetooth LE and hands every accepted
// socket to accept.
@SuppressLint("MissingPermission")
internal class SyncBluetoothLeListener @Throws(IOException::class) constructor(adapter: BluetoothAdapter, deviceRef: String, port: Int, private val accept: (BluetoothSocket) -> Unit) : Closeable {
    private val advertiser = requireNotNull(adapter.bluetoothLeAdvertiser)
    /**
     * The PSM assigned to this socket is what encode embeds, so the socket must exist before
     * advertising starts.
     */
    private val server: BluetoothServerSocket = adapter.listenUsingL2capChannel()
    private val callback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            SyncDiagnostics.event("bluetooth.advertisement_failed", mapOf("code" to errorCode))
            close()
        }
    }

    init {
        try {
            val uuid = SyncBluetoothAdvertisement.encode(deviceRef, port, server.psm)
            val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid.fromString(uuid)).build()
            advertiser.startAdvertising(
                AdvertiseSettings.Builder().setConnectable(true).setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).build(),
                data,
                callback
            )
            // accept runs on this thread and blocks further accepts until it returns; any
            // IOException ends the loop.
            Thread({ while (true) { try { accept(server.accept()) } catch (_: IOException) { close(); break } } }, "sync-bluetooth-le").apply { isDaemon = true }.start()
        } catch (error: Exception) {
            // Releases the socket if encoding or advertising throws, then rethrows to the caller.
            close(); throw error
        }
    }

    override fun close() {
        // Each step is wrapped separately so that a failed stop still closes the socket.
        runCatching { advertiser.stopAdvertising(callback) }
        runCatching { server.close() }
    }
}
