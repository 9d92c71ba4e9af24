/*
 * Lets nearby devices find each other and exchange a byte stream over Bluetooth Low Energy. The
 * advertising side runs a GATT server whose service exposes a readable metadata characteristic and
 * a write-plus-notify stream characteristic; each accepted central becomes a ServerStream that is
 * handed to incoming on its first write. The discovering side scans for that service, inspects
 * each hit on a single background thread with an inspect-only Client, and reports parsed peers
 * through found. connect opens a full Client, re-reads the metadata to confirm the peer still
 * matches, and returns it as the socket. Generation counters let late callbacks from a replaced or
 * stopped server or scan be ignored.
 */
package app.iso.gk.sync

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.use
import org.json.JSONObject

/**
 * Callbacks: found receives parsed peers, failed receives user-facing messages, and incoming
 * receives each server-side stream once its first bytes arrive.
 */
internal class NearbyShareBluetooth(
    context: Context,
    private val found: (NearbyShareLan.Peer) -> Unit,
    private val failed: (String) -> Unit,
    private val incoming: (Socket) -> Unit
) {
    /**
     * Held as the application context so the GATT server and client connections outlive any
     * activity that created this object.
     */
    private val context = context.applicationContext as Application
    /**
     * Server-side streams keyed by remote device address; at most two are admitted at once, and
     * entries leave on disconnect, on stream close or in stopAdvertising.
     */
    private val connections = ConcurrentHashMap<String, ServerStream>()
    /**
     * Last inspection time per address in elapsedRealtime milliseconds, used to throttle repeat
     * inspections; cleared by stopWatching.
     */
    private val inspected = ConcurrentHashMap<String, Long>()
    /**
     * One worker thread and a queue of eight pending inspections, so GATT inspections run one
     * after another and a burst of scan results cannot pile up without limit.
     */
    private val inspector = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(8))
    @Volatile private var gattServer: BluetoothGattServer? = null
    private var advertisement: AdvertiseCallback? = null
    private var scan: ScanCallback? = null
    /**
     * Supplies the current metadata JSON; null means not advertising, and connections and writes
     * are refused while it is null or returns null.
     */
    @Volatile private var info: (() -> JSONObject?)? = null
    /**
     * Bumped by every stopAdvertising so a server callback can compare it with the value captured
     * at advertise time and detect that it is stale.
     */
    @Volatile private var advertiseGeneration = 0
    @Volatile private var watching = false
    /**
     * Bumped by watch and stopWatching; scan callbacks and queued inspections compare against
     * their captured value and do nothing when it differs.
     */
    @Volatile private var watchGeneration = 0
    /**
     * The inspect-only client currently in progress, kept so stopWatching can close it and wake
     * its ready wait.
     */
    @Volatile private var inspection: Client? = null

    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Both the runtime permissions and an enabled adapter are required; any exception from the
     * adapter query counts as unavailable.
     */
    fun available(): Boolean {
        if (!permitted(context)) return false
        return runCatching { adapter?.isEnabled == true }.getOrDefault(false)
    }

    /**
     * Tears down any previous server first, then opens a new GATT server; advertising itself only
     * begins in onServiceAdded once the service is registered.
     */
    fun advertise(metadata: () -> JSONObject?) {
        stopAdvertising()
        if (!available()) return
        info = metadata
        // Captured so callbacks from this server can tell whether stopAdvertising or a newer
        // advertise call has replaced it.
        val generation = advertiseGeneration
        try {
            val created = context.getSystemService(BluetoothManager::class.java)
                .openGattServer(context, object : BluetoothGattServerCallback() {
                    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                        when (newState) {
                            BluetoothProfile.STATE_CONNECTED -> {
                                // A central is dropped when two streams already exist or when
                                // metadata is no longer provided, for example after
                                // stopAdvertising cleared info.
                                if (connections.size >= 2 || info?.invoke() == null) {
                                    runCatching { gattServer?.cancelConnection(device) }
                                } else {
                                    // putIfAbsent keeps an existing stream if the stack reports
                                    // the same device connected twice.
                                    connections.putIfAbsent(device.address, ServerStream(device))
                                }
                            }
                            // Disconnection closes the stream, which ends any pending send and the
                            // socket handed to incoming.
                            BluetoothProfile.STATE_DISCONNECTED -> connections.remove(device.address)?.close()
                        }
                    }

                    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
                        // Ignore callbacks from a server that was replaced or stopped meanwhile
                        if (generation != advertiseGeneration) return
                        // A failed service registration, or advertising stopped in the meantime,
                        // aborts before any advertisement starts.
                        if (status != BluetoothGatt.GATT_SUCCESS || info == null)
                            return failed("Bluetooth discovery unavailable; same-Wi-Fi discovery remains available")
                        startAdvertising()
                    }

                    override fun onCharacteristicReadRequest(
                        device: BluetoothDevice,
                        requestId: Int,
                        offset: Int,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        // Only the metadata characteristic is readable; the JSON is rebuilt on
                        // every read request, so a long read sees the value current at each
                        // request.
                        val value = if (characteristic.uuid == INFO) info?.invoke()?.toString()?.toByteArray() else null
                        // The JSON must be at most 512 bytes and the offset within it; for example
                        // a 300-byte value read at offset 200 returns the last 100 bytes, while
                        // offset 301 yields null and a GATT failure.
                        val bytes = value?.takeIf { it.size <= 512 && offset in 0..it.size }?.let { it.copyOfRange(offset, it.size) }
                        runCatching {
                            gattServer?.sendResponse(
                                device,
                                requestId,
                                if (bytes == null) BluetoothGatt.GATT_FAILURE else BluetoothGatt.GATT_SUCCESS,
                                offset,
                                bytes
                            )
                        }
                    }

                    override fun onDescriptorWriteRequest(
                        device: BluetoothDevice,
                        requestId: Int,
                        descriptor: BluetoothGattDescriptor,
                        preparedWrite: Boolean,
                        responseNeeded: Boolean,
                        offset: Int,
                        value: ByteArray
                    ) {
                        // Only a plain, non-prepared write of the enable-notifications value to
                        // the configuration descriptor marks the stream as subscribed; disabling
                        // notifications is answered with a failure.
                        val ok = descriptor.uuid == CCC && !preparedWrite && offset == 0 &&
                            value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        if (ok) connections[device.address]?.subscribed = true
                        if (responseNeeded) runCatching {
                            gattServer?.sendResponse(device, requestId, if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null)
                        }
                    }

                    override fun onCharacteristicWriteRequest(
                        device: BluetoothDevice,
                        requestId: Int,
                        characteristic: BluetoothGattCharacteristic,
                        preparedWrite: Boolean,
                        responseNeeded: Boolean,
                        offset: Int,
                        value: ByteArray
                    ) {
                        val stream = connections[device.address]
                        // Stream writes are accepted only as whole 1 to 512 byte values from a
                        // subscribed central while metadata is still offered, so data never
                        // reaches a socket the peer cannot receive replies on.
                        val ok = characteristic.uuid == STREAM && !preparedWrite && offset == 0 &&
                            value.size in 1..512 && stream?.subscribed == true && info?.invoke() != null
                        if (responseNeeded) runCatching {
                            gattServer?.sendResponse(device, requestId, if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null)
                        }
                        // The response goes out before the bytes are delivered, so the remote's
                        // write callback is not held up by the consumer.
                        if (ok) stream?.input(value)
                    }

                    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
                        // Completes the acknowledgement wait of the notification that
                        // ServerStream.sendBytes has outstanding for this device.
                        connections[device.address]?.ack(status)
                    }
                })
            // Stored before the service is added because onServiceAdded and the read and write
            // handlers reach the server through this field.
            gattServer = created
            val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // Metadata characteristic: read only, served by onCharacteristicReadRequest.
            service.addCharacteristic(BluetoothGattCharacteristic(INFO, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
            // Stream characteristic: centrals write to send data and subscribe through the
            // standard client configuration descriptor to receive notifications.
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    STREAM,
                    BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE
                ).apply { addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE)) }
            )
            // addService returning false, or a null server, throws and is handled by the
            // RuntimeException branch below.
            check(created?.addService(service) == true)
        } catch (_: SecurityException) {
            // Any partially built server is closed before reporting so no half-initialised state
            // remains.
            stopAdvertising()
            failed("Bluetooth permission was removed; same-Wi-Fi discovery remains available")
        } catch (_: RuntimeException) {
            stopAdvertising()
            failed("Bluetooth discovery could not start; same-Wi-Fi discovery remains available")
        }
    }

    /**
     * Runs only after the service is registered; connectable, low-power, never timing out, and
     * advertising just the service UUID without the device name.
     */
    private fun startAdvertising() {
        if (!available() || info == null) return
        val callback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                failed("Bluetooth advertising unavailable ($errorCode); same-Wi-Fi discovery remains available")
            }
        }
        // Kept so stopAdvertising can pass the same callback object to stopAdvertising.
        advertisement = callback
        runCatching {
            adapter?.bluetoothLeAdvertiser?.startAdvertising(
                AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build(),
                AdvertiseData.Builder()
                    .addServiceUuid(ParcelUuid(SERVICE))
                    .setIncludeDeviceName(false)
                    .build(),
                callback
            )
        }.onFailure { failed("Bluetooth discovery unavailable") }
    }

    /**
     * Order matters: bumping the generation and clearing info first makes in-flight callbacks
     * refuse work before the streams and the server are closed.
     */
    fun stopAdvertising() {
        advertiseGeneration += 1
        info = null
        advertisement?.let { runCatching { adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) } }
        advertisement = null
        // A copy of the values is iterated because closing a stream removes it from the map.
        connections.values.toList().forEach { it.close() }
        connections.clear()
        runCatching { gattServer?.close() }
        gattServer = null
    }

    /**
     * Does nothing when a scan is already running; the captured generation ties every result and
     * inspection to this particular scan.
     */
    fun watch() {
        if (watching || !available()) return
        watching = true
        watchGeneration += 1
        val generation = watchGeneration
        val callback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                watching = false
                failed("Bluetooth nearby search unavailable ($errorCode)")
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Drops results that arrive after stopWatching or from an earlier scan.
                if (!watching || generation != watchGeneration) return
                // Reading the address may throw if the permission was revoked; such results are
                // skipped.
                val address = runCatching { result.device.address }.getOrNull() ?: return
                val now = SystemClock.elapsedRealtime()
                // Inspect each device at most every 30 seconds and track at most 64 devices
                if (now - (inspected[address] ?: 0L) < 30_000L || inspected.size >= 64 && !inspected.containsKey(address)) return
                // Stamped before queuing, so a device is not queued again within 30 seconds even
                // if its inspection is rejected or fails; a device first seen at 100000 ms is next
                // inspected no earlier than 130000 ms.
                inspected[address] = now
                try {
                    // If eight inspections are already waiting the executor rejects the task and
                    // the result is silently dropped.
                    inspector.execute {
                        // Rechecked on the worker thread because the task may have sat in the
                        // queue while watching stopped.
                        if (!watching || generation != watchGeneration) return@execute
                        val error = runCatching {
                            // The client is closed by use after each inspection, so only the
                            // metadata read is performed and no notification subscription is set
                            // up.
                            Client(result.device, inspectOnly = true).use { client ->
                                inspection = client
                                try {
                                    val peer = parse(client.ready(), address)
                                    // A peer found after stopWatching or a new watch started is
                                    // not reported.
                                    if (watching && generation == watchGeneration) found(peer)
                                } finally {
                                    inspection = null
                                }
                            }
                        }.exceptionOrNull()
                        // Only the exception class name is logged, not its message.
                        if (error != null) SyncDiagnostics.event("nearby.bluetooth_inspect_failed", mapOf("reason" to error.javaClass.simpleName))
                    }
                } catch (_: RejectedExecutionException) {
                }
            }
        }
        // Stored before startScan so stopWatching can stop this scan even if results arrive first.
        scan = callback
        try {
            adapter?.bluetoothLeScanner?.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                callback
            )
        } catch (_: SecurityException) {
            watching = false
            scan = null
            failed("Bluetooth permission was removed")
        } catch (_: RuntimeException) {
            watching = false
            scan = null
            failed("Bluetooth nearby search unavailable")
        }
    }

    /**
     * Closing the current inspection makes its ready call fail immediately, freeing the worker;
     * queued tasks are dropped and the throttle table is forgotten.
     */
    fun stopWatching() {
        watchGeneration += 1
        watching = false
        inspection?.close()
        inspection = null
        scan?.let { runCatching { adapter?.bluetoothLeScanner?.stopScan(it) } }
        scan = null
        inspected.clear()
        inspector.queue.clear()
    }

    /**
     * Turns the metadata JSON into a peer; missing fields, wrong types or bad Base64 throw from
     * org.json or the decoder.
     */
    private fun parse(json: JSONObject, address: String): NearbyShareLan.Peer {
        val id = json.getString("id")
        val name = json.getString("name")
        val ttl = json.getLong("ttl")
        // ttl is a lifetime in milliseconds from 1 ms up to 24 hours, converted to an absolute
        // wall-clock expiry.
        require(ttl in 1..86_400_000)
        val expiresAt = System.currentTimeMillis() + ttl
        val publicKey = Base64.getDecoder().decode(json.getString("key"))
        // Protocol version must be 1, the name 1 to 80 characters and not blank, and the decoded
        // public key 80 to 128 bytes.
        require(json.getInt("v") == 1 && SyncPairIdentity.validId(id) && name.isNotBlank() && name.length <= 80 && publicKey.size in 80..128)
        // The Bluetooth address is stored on the peer so connect can reach the same device later.
        return NearbyShareLan.Peer(id, SyncFolderReplyState.safeName(name, "Nearby device"), "", 0, publicKey, expiresAt, address)
    }

    /**
     * Opens a full connection, waits until notifications are enabled, and returns the client as
     * the socket only if the advertised identity is unchanged.
     */
    fun connect(peer: NearbyShareLan.Peer): Socket {
        if (!available()) error("Enable Bluetooth and Nearby devices permission")
        // Fails with IllegalStateException when the adapter is gone or the peer has no Bluetooth
        // address.
        val address = checkNotNull(adapter).getRemoteDevice(checkNotNull(peer.bluetooth))
        val client = Client(address, inspectOnly = false)
        try {
            val current = parse(client.ready(), peer.bluetooth)
            // Both the id and the public key must match what discovery reported; any change means
            // a different or re-keyed device.
            check(current.id == peer.id && current.publicKey.contentEquals(peer.publicKey)) { "Discovery changed. Choose the device again." }
            return client
        } catch (e: Exception) {
            // Every failure, including the identity mismatch, closes the client so its GATT
            // connection is released before rethrowing.
            client.close()
            throw e
        }
    }

    /**
     * Server-side view of one connected central; writes from the central are fed in through input
     * and replies go out as notifications.
     */
    private inner class ServerStream(private val device: BluetoothDevice) : SyncBufferedSocket() {
        @Volatile var subscribed = false
        private val started = AtomicBoolean(false)
        /**
         * Latch for the notification currently in flight, counted down by ack or by
         * closeTransport.
         */
        @Volatile private var delivered: CountDownLatch? = null
        @Volatile private var deliveryStatus = BluetoothGatt.GATT_FAILURE

        /**
         * The first delivered write is what exposes this stream to incoming, exactly once through
         * the compare-and-set.
         */
        fun input(value: ByteArray) {
            received(value)
            if (started.compareAndSet(false, true)) incoming(this)
        }

        fun ack(status: Int) {
            deliveryStatus = status
            delivered?.countDown()
        }

        override fun setTcpNoDelay(on: Boolean) = Unit

        /**
         * A 45-byte message goes out as notifications of 20, 20 and 5 bytes; each must be queued,
         * acknowledged within 5 seconds and reported as success, otherwise an
         * IllegalStateException stops the send.
         */
        override fun sendBytes(bytes: ByteArray) = try {
            synchronized(this) {
                // 20-byte notifications, each waiting for its delivery acknowledgement
                bytes.asList().chunked(20).forEach { part ->
                    check(!isClosed())
                    // Looked up for every chunk so a server closed mid-send fails the check
                    // instead of notifying through a stale object.
                    val server = checkNotNull(gattServer)
                    val characteristic = checkNotNull(server.getService(SERVICE)?.getCharacteristic(STREAM))
                    val wait = CountDownLatch(1)
                    delivered = wait
                    // Reset before sending so a wake-up from closeTransport, without a real
                    // acknowledgement, is treated as failure.
                    deliveryStatus = BluetoothGatt.GATT_FAILURE
                    val packet = part.toByteArray()
                    val queued = if (Build.VERSION.SDK_INT >= 33) {
                        server.notifyCharacteristicChanged(device, characteristic, false, packet) == BluetoothStatusCodes.SUCCESS
                    } else synchronized(characteristic) {
                        characteristic.value = packet
                        @Suppress("DEPRECATION")
                        server.notifyCharacteristicChanged(device, characteristic, false)
                    }
                    check(queued && wait.await(5, TimeUnit.SECONDS) && deliveryStatus == BluetoothGatt.GATT_SUCCESS) { "Nearby Bluetooth connection lost" }
                }
            }
        } catch (e: SecurityException) {
            close()
            throw IOException("Bluetooth permission was removed", e)
        }

        /**
         * Waking the delivery latch ends a blocked sendBytes at once; the two-argument remove
         * leaves a newer stream for the same address in place.
         */
        override fun closeTransport() {
            delivered?.countDown()
            connections.remove(device.address, this)
            runCatching { gattServer?.cancelConnection(device) }
        }
    }

    /**
     * Central-side connection to an advertiser; the callbacks chain connect, MTU request, service
     * discovery, metadata read and, unless inspecting only, enabling notifications before ready
     * returns.
     */
    private inner class Client(device: BluetoothDevice, private val inspectOnly: Boolean) : SyncBufferedSocket() {
        /**
         * Released when metadata is read in inspect-only mode, when the descriptor write succeeds,
         * or on any failure or close.
         */
        private val available = CountDownLatch(1)
        private var gatt: BluetoothGatt? = null
        private var stream: BluetoothGattCharacteristic? = null
        @Volatile private var metadata: JSONObject? = null
        @Volatile private var write: CountDownLatch? = null
        @Volatile private var writeStatus = BluetoothGatt.GATT_FAILURE

        init {
            try {
                gatt = device.connectGatt(this@NearbyShareBluetooth.context, false, object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                        try {
                            // Any error status or a disconnect closes the client and releases
                            // ready; on connect an MTU of 517 is requested, and service discovery
                            // is started directly only if that request could not be issued.
                            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    SyncDiagnostics.event("nearby.bluetooth_connection_failed", mapOf("status" to status.toString()))
                                }
                                close()
                                available.countDown()
                            } else if (newState == BluetoothProfile.STATE_CONNECTED && !g.requestMtu(517) && !g.discoverServices()) close()
                        } catch (_: SecurityException) {
                            close()
                            available.countDown()
                        }
                    }

                    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                        try {
                            // Services are discovered whatever MTU was granted; sends still use
                            // 20-byte chunks.
                            if (!g.discoverServices()) close()
                        } catch (_: SecurityException) {
                            close()
                            available.countDown()
                        }
                    }

                    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                        try {
                            val service = g.getService(SERVICE)
                            stream = service?.getCharacteristic(STREAM)
                            val info = service?.getCharacteristic(INFO)
                            // The remote must expose both characteristics and the metadata read
                            // must start; otherwise the client is closed.
                            if (status != BluetoothGatt.GATT_SUCCESS || info == null || stream == null || !g.readCharacteristic(info)) close()
                        } catch (_: SecurityException) {
                            close()
                            available.countDown()
                        }
                    }

                    // Shared by the old and new read callbacks; values over 512 bytes or invalid
                    // JSON close the client.
                    private fun read(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                        if (characteristic.uuid != INFO) return
                        try {
                            require(status == BluetoothGatt.GATT_SUCCESS && value.size <= 512)
                            metadata = JSONObject(String(value))
                            if (inspectOnly) {
                                available.countDown()
                                return
                            }
                            val stream = checkNotNull(stream)
                            // Local notification delivery is enabled first, then the configuration
                            // descriptor is written so the server marks this device as subscribed.
                            check(g.setCharacteristicNotification(stream, true))
                            val descriptor = checkNotNull(stream.getDescriptor(CCC))
                            val written = if (Build.VERSION.SDK_INT >= 33) {
                                g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
                            } else {
                                @Suppress("DEPRECATION")
                                run {
                                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    g.writeDescriptor(descriptor)
                                }
                            }
                            check(written)
                        } catch (_: Exception) {
                            close()
                        }
                    }

                    @Deprecated("Required callback on Android 12 and older")
                    override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                        read(g, c, c.value ?: ByteArray(0), status)

                    override fun onCharacteristicRead(
                        g: BluetoothGatt,
                        c: BluetoothGattCharacteristic,
                        value: ByteArray,
                        status: Int
                    ) = read(g, c, value, status)

                    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                        // A successful descriptor write is the last step of a full connection and
                        // releases ready.
                        if (status == BluetoothGatt.GATT_SUCCESS) available.countDown() else close()
                    }

                    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                        // Status is stored before the latch is released so sendBytes reads the
                        // result of this write.
                        writeStatus = status
                        write?.countDown()
                    }

                    @Deprecated("Required callback on Android 12 and older")
                    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                        // Notifications on the stream characteristic are the server's outgoing
                        // bytes and go straight to received.
                        if (c.uuid == STREAM) received(c.value ?: ByteArray(0))
                    }

                    override fun onCharacteristicChanged(
                        g: BluetoothGatt,
                        c: BluetoothGattCharacteristic,
                        value: ByteArray
                    ) {
                        if (c.uuid == STREAM) received(value)
                    }
                }, BluetoothDevice.TRANSPORT_LE)
                // A callback may close the client while connectGatt is still running, before gatt
                // is assigned, so closeTransport could not release it; the handle is released here
                // instead.
                if (isClosed()) {
                    val disconnected = gatt
                    gatt = null
                    runCatching { disconnected?.disconnect() }
                    runCatching { disconnected?.close() }
                }
            } catch (e: SecurityException) {
                close()
                throw IOException("Bluetooth permission was removed", e)
            }
        }

        fun ready(): JSONObject {
            // Waits up to 12 seconds for the connection steps; a timeout or a close during setup
            // fails with the message below.
            check(available.await(12, TimeUnit.SECONDS) && !isClosed()) { "Nearby device could not be reached" }
            return checkNotNull(metadata)
        }

        override fun setTcpNoDelay(on: Boolean) = Unit

        override fun sendBytes(bytes: ByteArray) = try {
            synchronized(this) {
                // 20-byte writes, each waiting for its write callback
                bytes.asList().chunked(20).forEach { part ->
                    check(!isClosed())
                    val client = checkNotNull(gatt)
                    val remote = checkNotNull(stream)
                    val wait = CountDownLatch(1)
                    write = wait
                    // Reset so a wake-up caused by close is seen as failure rather than success.
                    writeStatus = BluetoothGatt.GATT_FAILURE
                    val packet = part.toByteArray()
                    val queued = if (Build.VERSION.SDK_INT >= 33) {
                        client.writeCharacteristic(
                            remote,
                            packet,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        ) == BluetoothStatusCodes.SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        run {
                            // Before API 33 the write type and value live on the shared
                            // characteristic object and must be set just before writing it.
                            remote.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            remote.value = packet
                            client.writeCharacteristic(remote)
                        }
                    }
                    check(queued && wait.await(5, TimeUnit.SECONDS) && writeStatus == BluetoothGatt.GATT_SUCCESS) { "Nearby Bluetooth connection lost" }
                }
            }
        } catch (e: SecurityException) {
            close()
            throw IOException("Bluetooth permission was removed", e)
        }

        /**
         * Releasing both latches unblocks ready and any pending write before the GATT handle is
         * disconnected and closed.
         */
        override fun closeTransport() {
            available.countDown()
            write?.countDown()
            val client = gatt
            gatt = null
            runCatching { client?.disconnect() }
            runCatching { client?.close() }
        }
    }

    companion object {
        /**
         * Public because the scan filter and advertisement use it to match devices running this
         * service.
         */
        val SERVICE: UUID = UUID.fromString("4a67416c-6c65-7279-9173-686172650001")
        private val INFO = UUID.fromString("4a67416c-6c65-7279-9173-686172650002")
        private val STREAM = UUID.fromString("4a67416c-6c65-7279-9173-686172650003")
        /**
         * Standard client characteristic configuration descriptor, written by centrals to enable
         * notifications.
         */
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * From API 31 the three Bluetooth runtime permissions are needed; earlier versions require
         * fine location for scanning.
         */
        fun permissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= 31) arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT
            ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        /**
         * True only when every permission returned by permissions() is granted.
         */
        fun permitted(context: Context): Boolean =
            permissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
