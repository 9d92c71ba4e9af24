/*
 * Finds a nearby device whose BLE advertisement carries a service UUID matching ref and port, and
 * returns it with the endpoint decoded from that UUID. A low-latency scan runs with a masked
 * service-UUID filter. The scan callback passes its first outcome, a channel or a deferred
 * failure, through a one-slot queue to the waiting caller, and the scan is stopped whatever the
 * result.
 */
package app.iso.gk.sync

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

internal object SyncBluetoothLePeer {
    internal data class Channel(val device: BluetoothDevice, val endpoint: SyncBluetoothAdvertisement.Endpoint)

    // Scans for a peer advertising the service UUID derived from ref and port, waiting up to 15 seconds.
    @Throws(IOException::class, InterruptedException::class)
    fun discover(adapter: BluetoothAdapter, ref: String, port: Int): Channel {
        val scanner = adapter.bluetoothLeScanner ?: throw IOException("Turn on Bluetooth on both devices")
        /**
         * Holds a thunk rather than a value so a scan failure can be thrown on the caller's
         * thread; with capacity one, only the first outcome is kept and later offers are dropped.
         */
        val found = ArrayBlockingQueue<() -> Channel?>(1)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Every advertised UUID is tried; those that SyncBluetoothAdvertisement.endpoint
                // rejects for this ref and port are skipped.
                result.scanRecord?.serviceUuids.orEmpty().forEach { uuid ->
                    val endpoint = SyncBluetoothAdvertisement.endpoint(uuid.toString(), ref, port) ?: return@forEach
                    found.offer { Channel(result.device, endpoint) }
                }
            }
            override fun onScanFailed(errorCode: Int) { found.offer { throw IOException("Bluetooth discovery failed ($errorCode)") } }
        }
        val packetUuid = ParcelUuid.fromString(SyncBluetoothAdvertisement.encode(ref, port, 128))
        /**
         * Mask bits set to one must match the filter UUID, so only the final 16 bits of an
         * advertised service UUID may differ from packetUuid.
         */
        val fullMask = ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-ffffffff0000")
        val filter = ScanFilter.Builder().setServiceUuid(packetUuid, fullMask).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        try {
            // poll returns null when nothing arrives within 15 seconds, which gives the not-found
            // error; otherwise invoking the thunk yields the channel or throws the scan failure.
            return found.poll(15L, TimeUnit.SECONDS)?.let { it() } ?: throw IOException("Open Bluetooth Sync on the paired device")
        } finally {
            // Runs on success, timeout and failure alike, so the scan does not outlive the call.
            scanner.stopScan(callback)
        }
    }
}
