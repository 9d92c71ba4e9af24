/*
 * Runs device pairing between an inviting device and a joining device, then keeps probing paired
 * peers for presence and folder control messages. The inviter stores a "pairInvite" and returns it
 * as "JGS2:" text. It listens on pairPort, and `handle` answers each connection. The joiner
 * decodes that text in `request` and sends "request" and later "accept" through `call`, keeping
 * its side as "pairRequest". The inviter's user enters the six-digit code in `confirm`, which adds
 * the peer, while the joiner's `refresh` polls "status" until the peer is confirmed. State lives
 * as JSON keys in DeviceSync.store; LiveData fields publish revision, joining, online and
 * availability to the UI.
 */
package app.iso.gk.sync

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppNotifications
import app.iso.gk.utils.BackupReadOnly
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object SyncPairing {
    /**
     * Computed on each read from DeviceSync.PORT plus one. The pairing listener binds it, and
     * invitations advertise it as "pairPort", apart from the sync port they advertise as "port".
     */
    private val pairPort get() = DeviceSync.PORT + 1
    /**
     * The pairing listener currently open. It is replaced or closed only while listenerLock is
     * held, by listen, by the listener thread's cleanup, or by stop.
     */
    private var server: SyncTransport.Listener? = null
    /** Guards [listenerBinding] and [server]. */
    private val listenerLock = Any()
    /**
     * Marks which listener thread is current. ListenerBinding does not override equals, so
     * comparisons are by identity: a thread whose binding object was replaced or cleared treats
     * itself as superseded.
     */
    private var listenerBinding: ListenerBinding? = null
    /**
     * The socket of the outgoing `call` in flight, or null. It is volatile so cancelJoining, the
     * join timeout and stop, running on other threads, can close it and unblock a pending send or
     * receive.
     */
    @Volatile
    private var socket: Socket? = null
    /**
     * One SecureRandom serves both the 32-byte keys from secret() and the six-digit confirmation
     * codes.
     */
    private val random = SecureRandom()
    /**
     * A single thread, so join attempts, approvals and refresh passes run one at a time in
     * submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set by compareAndSet when a refresh pass starts and cleared in its finally block, so a
     * refresh requested during a pass is dropped rather than queued.
     */
    private val checking = AtomicBoolean(false)
    /**
     * The previous presence snapshot, used only to decide which peers get a presence_changed
     * diagnostic.
     */
    private var lastOnline: Map<String, Boolean> = emptyMap()
    /**
     * Sticky request for a forced peer check; the next refresh pass reads and clears it with
     * getAndSet(false).
     */
    private val forceRefresh = AtomicBoolean(false)
    /**
     * Reusable control sessions keyed by peer id. probePeer fills and invalidates entries, refresh
     * closes those of peers no longer paired, and stop closes all of them.
     */
    private val controls = ConcurrentHashMap<String, Control>()
    /**
     * Schedules peer checks on a pool of five threads with the monotonic clock and hands the
     * resulting online map to onPeerStates.
     */
    private val peerChecks = SyncPeerRefresh(
        Executors.newFixedThreadPool(5), SystemClock::elapsedRealtime, ::onPeerStates,
    )
    /**
     * Two threads for folder control delivery; also runs the one delayed retry scheduled by
     * deliverFolderControl.
     */
    private val folderControlWorker = ScheduledThreadPoolExecutor(2)

    /**
     * Set to System.nanoTime() on every change so observers always see a new value; the number
     * itself carries no other meaning.
     */
    val revision = MutableLiveData(0L)
    val online = MutableLiveData<Map<String, Boolean>>(emptyMap())
    val availability = MutableLiveData("Not paired")

    internal fun foregroundOpened() = peerChecks.foregroundOpened()
    internal fun readyForAppOpen(id: String) = peerChecks.readyForAppOpen(id)
    internal fun observedPeer(id: String) = peerChecks.observed(id)

    /**
     * Passes the hint to the peer scheduler first, then runs a full refresh, so the hint can
     * affect that pass.
     */
    internal fun presenceHint(c: Context, id: String, controlChanged: Boolean = false) {
        peerChecks.hint(id, controlChanged)
        refresh(c)
    }

    /**
     * Ties one join attempt to the request that started it. generation is compared with
     * joinGeneration to detect cancellation, and deadline is in wall-clock milliseconds from
     * now().
     */
    private data class JoinWait(
        val generation: Int,
        val attempt: Int,
        val deadline: Long,
    )
    /**
     * UI state of a join in progress. With failure null it means still connecting; a non-null
     * failure is a final outcome that stays shown until cancelJoining clears it.
     */
    data class Joining(
        val id: String, val name: String, val deadline: Long,
        val attempt: Int = 1,
        val failure: String? = null,
    )

    /**
     * Null when no join is shown. request refuses to start while any value is present, including a
     * failed one.
     */
    val joining = MutableLiveData<Joining?>()
    /**
     * Incremented to invalidate every running join attempt. The timeout callback and the worker
     * compare their captured value with it and drop their results on mismatch.
     */
    private val joinGeneration = AtomicInteger()
    /**
     * Written by refresh passes on the worker and read by onPeerStates on peer-check threads, so
     * it is volatile.
     */
    @Volatile private var selectedPeer = ""

    /**
     * Increments the generation before closing the socket, so the worker's exception from the
     * closed socket is ignored instead of shown as a failure. Only "pairJoinId" is removed from
     * the store.
     */
    fun cancelJoining(c: Context) {
        joinGeneration.incrementAndGet()
        runCatching { socket?.close() }
        DeviceSync.store.update { it.remove("pairJoinId") }
        joining.postValue(null)
        changed()
    }

    /**
     * A peer missing from lastOnline reads as null, so its first report always counts as a change
     * and is logged. Peers missing from states are shown as not online, because availability
     * compares states[selectedPeer] with true.
     */
    private fun onPeerStates(states: Map<String, Boolean>) {
        for ((id, isOnline) in states) {
            if (lastOnline[id] == isOnline) continue
            val active = SyncActivity.current.active && SyncActivity.current.peerId == id
            SyncDiagnostics.event(
                "connection.presence_changed",
                mapOf("peer" to SyncDiagnostics.ref(id), "online" to isOnline, "transferActive" to active) +
                    SyncConnectionDebug.fields(),
            )
        }
        // Copies the map so later changes by the caller cannot alter the snapshot used for the
        // next comparison.
        lastOnline = states.toMap()
        online.postValue(states)
        // Availability text is set here only once a refresh pass has found a selected peer; before
        // that, refresh itself writes the unpaired messages.
        if (selectedPeer.isNotBlank()) {
            availability.postValue(
                if (states[selectedPeer] == true) "Online · ready to sync"
                else "Paired · checking available devices",
            )
        }
    }

    internal fun refreshInProgress(): Boolean = checking.get() || peerChecks.hasActiveChecks()
    internal fun connectionStatus(id: String) = peerChecks.status(id)

    internal fun notifyChanged() = changed()

    /**
     * Called after almost every change to pairing state. It bumps revision for the UI and tells
     * SyncPush that control state changed.
     */
    private fun changed() {
        revision.postValue(System.nanoTime())
        SyncPush.controlChanged()
    }
    internal fun now() = System.currentTimeMillis()
    private fun name(c: Context) = DeviceSync.deviceName(c)
    /**
     * Uses the configured "pushDeviceId" and falls back to SyncPush's device id when that is
     * blank. Invitations carry this value as senderDeviceId and requests carry it as
     * receiverDeviceId, so both sides must resolve it the same way.
     */
    internal fun identity(c: Context): String =
        DeviceSync.config(c).optString("pushDeviceId").ifBlank { SyncPush.deviceId(c) }

    private fun uuid(value: String): Boolean =
        SyncPairIdentity.validId(value)

    /**
     * Builds the expected binding from the invitation's id, sender id and name plus the receiver's
     * id and name. The joiner verifies replies against it, and the inviter builds its replies from
     * it, so both sides derive the same fields.
     */
    private fun pairingIdentity(invite: JSONObject, receiver: String, receiverName: String) =
        SyncPairIdentity.Response(
            invite.getString("id"), invite.getString("senderDeviceId"), invite.getString("name"),
            receiver, receiverName,
        )

    /**
     * Reject a response that does not bind to the scanned invitation, the response's receiver,
     * the receiver's display name, and the locally chosen role.
     */
    internal fun validateIdentity(
        invite: JSONObject,
        response: JSONObject,
        receiver: String,
        receiverName: String,
    ) {
        // Each expected field is looked up by name in the reply; a missing or non-string value
        // becomes "", so an absent field fails like a wrong one.
        pairingIdentity(invite, receiver, receiverName).verify { (response.opt(it) as? String).orEmpty() }
        // The scanned invitation and the reply must agree on the scannerCloud role; SyncPairRoles
        // decides what counts as agreement.
        SyncPairRoles.requireAgreement(
            invite.optBoolean("scannerCloud"), response.optBoolean("scannerCloud"),
        )
    }

    /**
     * Takes the receiver's id and name from the stored pending request, not from the incoming
     * message, so the reply states what this device actually bound.
     */
    private fun identityResponse(invite: JSONObject, pending: JSONObject) =
        JSONObject(pairingIdentity(
            invite, pending.getString("receiverDeviceId"), pending.getString("name"),
        ).fields()).put("scannerCloud", invite.optBoolean("scannerCloud"))
    /**
     * 32 random bytes in SyncStore encoding; decode and handle both reject keys that do not decode
     * to exactly 32 bytes.
     */
    private fun secret() = SyncStore.encode(ByteArray(32).also(random::nextBytes))

    fun create(c: Context, scannerCloud: Boolean = false): String =
        create(c, scannerCloud, allowInternet = true)

    /**
     * Builds a new invitation, stores it in place of any earlier pairing state, optionally
     * registers it with the relay, starts the sync service and returns the shareable text. It
     * throws when the store is read-only, the device limit is reached, or the selected transport
     * has no address.
     */
    internal fun create(c: Context, scannerCloud: Boolean, allowInternet: Boolean): String {
        val start = SystemClock.elapsedRealtime()
        SyncDiagnostics.event("pair.invitation_creating")
        BackupReadOnly.requireWritable()
        val settings = DeviceSync.config(c)
        SyncLimits.requireDevice(settings)
        // Internet routes count only when the caller allows them and SyncPush reports this device
        // as signed in.
        val internetAuthenticated = allowInternet && SyncPush.authorized(c)
        // In TAILSCALE mode an address is mandatory; in other modes it is null and plays no part
        // in choosing the route.
        val tailscale = if (SyncTransport.mode(c) == SyncTransport.Mode.TAILSCALE)
            SyncTransport.address(c, SyncTransport.Mode.TAILSCALE)
                ?: throw IllegalStateException("Connect Tailscale before creating a Tailscale invitation.")
        else null
        val wifi = SyncTransport.address(c, SyncTransport.Mode.WIFI)
        // Bluetooth mode bypasses the route choice and advertises this device's Bluetooth address
        // as the host.
        val route = if (SyncTransport.mode(c) == SyncTransport.Mode.BLUETOOTH) {
            val mac = SyncTransport.address(c, SyncTransport.Mode.BLUETOOTH)
                ?: throw IllegalStateException("Turn on Bluetooth to pair nearby")
            SyncPairingRoute.Route("BLUETOOTH", mac)
        } else SyncPairingRoute.choose(wifi, tailscale, internetAuthenticated)
        // Decides whether the invitation may also be reached through the relay; the route's
        // transport and the sign-in state feed the decision.
        val relay = SyncPairingRoute.mayRelay(route.transport, true, internetAuthenticated)
        // "expires" starts at 0 as a placeholder; the real deadline is written inside the store
        // update below, so it is computed when the invitation is saved.
        val invite = JSONObject()
            .put("v", 2)
            .put("scannerCloud", scannerCloud)
            .put("relay", relay)
            .put("transport", route.transport)
            .put("host", route.host).put("port", DeviceSync.PORT).put("pairPort", pairPort)
            .put("identityVersion", 1)
            .put("senderDeviceId", identity(c))
            .put("id", UUID.randomUUID().toString())
            .put("key", secret())
            .put("name", name(c))
            .put("devApp", false)
            .put("secureFolder", SyncProfileIdentity.secureFolder())
            .put("workProfile", SyncProfileIdentity.workProfile(c))
            .put("expires", 0L)
        // Replaces any earlier invitation and clears pending, requested and joining state, so
        // creating an invitation abandons every half-finished pairing on this device. The
        // invitation is marked copied with copyUntil equal to expires.
        DeviceSync.store.update {
            SyncLimits.requireDevice(it)
            it.put("syncEnabled", true)
            val deadline = SyncPairLease.deadline(now())
            invite.put("expires", deadline).put("copyUntil", deadline).put("copied", true)
            // The store keeps a copy parsed from text, so later edits to `invite` do not reach the
            // stored object; that is why the relay fallback below updates the store separately.
            it.put("pairInvite", JSONObject(invite.toString()))
            it.remove("pairPending")
            it.remove("pairRequest")
            it.remove("pairJoinId")
        }
        if (relay) {
            try { SyncPairRelay.created(c, invite, true) }
            catch (e: Exception) {
                // Only an Internet-only invitation depends on the relay registration.
                if (route.transport == "INTERNET") throw e
                SyncDiagnostics.event("pair.server_registration_failed", error = e)
                // Clears the flag on the returned text as well, so the joiner will not try the
                // relay for this invitation.
                invite.put("relay", false)
                // Changes the stored flag only while the same invitation id is still stored, so a
                // newer invitation created in the meantime keeps its own value.
                DeviceSync.store.update { state ->
                    state.optJSONObject("pairInvite")
                        ?.takeIf { it.optString("id") == invite.getString("id") }
                        ?.put("relay", false)
                }
            }
        }
        DeviceSync.start(c); changed()
        SyncDiagnostics.event("pair.invitation_created", mapOf(
            "invitation" to SyncDiagnostics.ref(invite.getString("id")),
            "sender" to SyncDiagnostics.ref(invite.getString("senderDeviceId")),
            "durationMs" to SystemClock.elapsedRealtime() - start,
        ))
        // The fixed "JGS2:" prefix plus the encoded JSON. decode requires this prefix and a total
        // under 2048 characters.
        return "JGS2:" + SyncStore.encode(invite.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns null until DeviceSync reports the UI ready; otherwise the store decides whether a
     * current invitation can be shared.
     */
    internal fun nfcInvitation(c: Context): String? =
        if (DeviceSync.uiReady(c)) DeviceSync.store.invitation(now()) else null

    /**
     * Marks the stored invitation as copied and tells the relay when the invitation uses it. A
     * supplied code must decode and carry the stored key, otherwise an exception is thrown.
     */
    fun copied(c: Context, code: String? = null) {
        SyncDiagnostics.event("pair.copy_requested")
        DeviceSync.config(c)
        DeviceSync.guard()
        val supplied = code?.let(::decode)
        val invite = DeviceSync.config(c).optJSONObject("pairInvite")
            ?: throw IllegalStateException("Invitation expired; create another")
        // Returns without changes or notifications when SyncPairLease says no activation is
        // needed.
        if (!copiedValidate(supplied, invite)) return
        DeviceSync.store.update {
            val current = it.getJSONObject("pairInvite")
            // Checks again inside the store transaction, because the invitation may have changed
            // since it was read above.
            if (copiedValidate(supplied, current)) current.put("copied", true)
        }
        (invite.takeIf { it.optBoolean("relay") })?.let {
            // Uses the invitation read before the update, so the relay is told about the id that
            // was validated.
            SyncPairRelay.copied(c, it.getString("id"))
        }
        changed()
    }

    /**
     * Throws when the supplied code carries a different key than the stored invitation. Without a
     * supplied code, the stored id is passed as both ids, so only the used, copied and time fields
     * decide the result.
     */
    private fun copiedValidate(supplied: JSONObject?, invite: JSONObject): Boolean {
        if (supplied != null && invite.getString("key") != supplied.getString("key")) {
            throw IllegalStateException("Invitation changed; create another")
        }
        return SyncPairLease.needsActivation(
            supplied?.getString("id") ?: invite.getString("id"),
            invite.getString("id"),
            invite.optBoolean("used"),
            invite.optBoolean("copied"),
            invite.getLong("expires"),
            invite.getLong("copyUntil"),
            now(),
        )
    }

    /**
     * Drops an invitation that was never copied once now() reaches copyUntil. For example, with
     * copyUntil = T and copied false, a call at T removes both "pairInvite" and "pairPending".
     * changed() is posted whether or not anything was removed.
     */
    fun expireUncopied(c: Context) {
        DeviceSync.config(c)
        DeviceSync.store.update {
            val invite = it.optJSONObject("pairInvite")
            if (invite != null && !invite.optBoolean("copied") && now() >= invite.getLong("copyUntil")) {
                it.remove("pairInvite")
                it.remove("pairPending")
            }
        }
        changed()
    }

    /**
     * Parses invitation text and rejects anything unusable: a missing "JGS2:" prefix, 2048
     * characters or more, version other than 2, expiry already passed, a stale identity, an
     * invalid transport, or a key that is not 32 bytes. Every rejection throws.
     */
    private fun decode(text: String): JSONObject {
        require(text.startsWith("JGS2:") && text.length < 2048) {
            "Use a new pairing invitation from the other device"
        }
        // substring(5) drops the five-character "JGS2:" prefix before decoding.
        val invite = JSONObject(SyncStore.decode(text.substring(5)).toString(Charsets.UTF_8))
        require(invite.getInt("v") == 2 && now() < invite.getLong("expires")) {
            "Invitation expired"
        }
        SyncPairIdentity.fresh(
            invite.optLong("identityVersion"), invite.getString("id"),
            invite.getString("senderDeviceId"), invite.getString("name"),
            invite.getLong("expires"), now(),
        )
        SyncTransport.validate(invite, true)
        require(SyncStore.decode(invite.getString("key")).size == 32)
        return invite
    }
    fun invitationName(text: String) = invitationPreview(text).name

    internal fun invitationPreview(text: String): SyncInvitationPreview {
        val invite = decode(text)
        return SyncInvitationPreview(invite.getString("name"), invite.getString("senderDeviceId"))
    }
    /**
     * True only for classic Bluetooth invitations (not LE). Those need the user to pick the paired
     * device, which request then takes as bluetoothHost.
     */
    internal fun bluetoothInvitation(text: String): Boolean = decode(text).let {
        SyncTransport.mode(it) == SyncTransport.Mode.BLUETOOTH && !it.optBoolean("bluetoothLe")
    }
    /**
     * True when the invitation allows the relay, SyncPairingRoute.requiresRelay says a relay is
     * needed given whether this device has an address in that mode, and this device is not signed
     * in.
     */
    internal fun needsInternetAccess(c: Context, text: String) = decode(text).let { invite ->
        val mode = SyncTransport.mode(invite)
        invite.optBoolean("relay") && SyncPairingRoute.requiresRelay(
            mode.name, SyncTransport.address(c, mode) != null,
        ) && !SyncPush.authorized(c)
    }

    /** Sends one pairing request to the host named by the invitation and returns its reply. */
    internal fun call(c: Context, invite: JSONObject, obj: JSONObject): JSONObject {
        val mode = SyncTransport.mode(invite)
        // A relay fallback needs the invitation's relay flag and this device's sign-in;
        // SyncPairingRoute.mayRelay combines them with the transport.
        val relayAvailable = SyncPairingRoute.mayRelay(
            mode.name, invite.optBoolean("relay"), SyncPush.authorized(c))
        val socket = when {
            // When a relay is required, the direct route is never tried, and the missing relay
            // permission is reported with the message below.
            SyncPairingRoute.requiresRelay(
                mode.name, SyncTransport.address(c, mode) != null) -> {
                check(relayAvailable) {
                    "This invitation requires Internet access on both devices. For nearby pairing, connect to the same Wi-Fi and create a new invitation."
                }
                SyncPairRelay.connect(c, invite)
            }
            else -> try {
                // Bluetooth LE invitations connect by the sender's device id and the sync port;
                // every other mode connects to the invitation's pair port.
                if (mode == SyncTransport.Mode.BLUETOOTH && invite.optBoolean("bluetoothLe"))
                    SyncTransport.connectLe(
                        c, invite.getString("senderDeviceId"),
                        SyncProfilePorts.remote(invite.getInt("port")), true)
                else SyncTransport.connect(
                    c, invite, SyncProfilePorts.remote(invite.optInt("pairPort", 47840)), 3000)
            }
            catch (e: CancellationException) { throw e }
            catch (e: IOException) {
                // Without a relay, a direct connection failure is rethrown. An invitation that
                // offered the relay outside TAILSCALE mode gets the sign-in message instead of the
                // raw I/O error.
                if (!relayAvailable) {
                    check(!invite.optBoolean("relay") || mode == SyncTransport.Mode.TAILSCALE) {
                        "Sign in to your obvoTo account to connect over mobile data."
                    }
                    throw e
                }
                SyncPairRelay.connect(c, invite)
            }
        }
        // Published so cancelJoining, the timeout and stop can close it; the finally below clears
        // it again.
        this.socket = socket
        // Relay connections come back as SyncBufferedSocket. They get a 30-second read timeout and
        // direct sockets get 5 seconds, and their diagnostics omit addresses.
        val blindRelay = socket is SyncBufferedSocket
        SyncDiagnostics.event("pair.route", if (mode == SyncTransport.Mode.BLUETOOTH)
            mapOf("transport" to "BLUETOOTH", "operation" to obj.optString("op"))
        else if (blindRelay) mapOf("transport" to "PAIR_RELAY", "operation" to obj.optString("op"))
        else mapOf("transport" to SyncTransport.mode(invite).name,
            "operation" to obj.optString("op"),
            "local" to "${socket.localAddress.hostAddress}:${socket.localPort}",
            "remote" to "${socket.inetAddress.hostAddress}:${socket.port}"))
        return try {
            // Client side of the exchange (false), keyed with the invitation's 32-byte key; handle
            // opens the server side with true.
            SyncWire(socket, SyncStore.decode(invite.getString("key")), false).use { wire ->
                socket.soTimeout = if (blindRelay) 30000 else 5000
                // Every request carries the invitation id, the sender's id and this device's id as
                // receiver, which handle checks through SyncPairIdentity.requireRequest. obj is
                // changed in place.
                wire.send(obj.put("id", invite.getString("id"))
                    .put("senderDeviceId", invite.getString("senderDeviceId"))
                    .put("receiverDeviceId", identity(c)).toString().toByteArray(Charsets.UTF_8))
                JSONObject(wire.receive().toString(Charsets.UTF_8)).also {
                    // An "error" reply from handle becomes an IllegalStateException with the
                    // remote message, so the joiner shows the inviter's reason.
                    if (it.has("error")) error(it.getString("error"))
                }
            }
        } finally { socket.close(); this.socket = null }
    }

    /**
     * Joins from invitation text. It checks and records the request, starts a deadline timer on
     * the main thread, and runs the network attempt on the worker. It must run on the main thread
     * because it assigns joining.value directly.
     */
    fun request(c: Context, text: String, bluetoothHost: String? = null,
                confirmOnConnect: Boolean = false) {
        if (!BackupReadOnly.allow(c)) return
        check(joining.value == null) { "A pairing request is already connecting" }
        SyncDiagnostics.event("pair.request_started")
        val pairInvite = decode(text)
        // Rejects this device's own invitation by comparing the sender id with identity(c).
        check(pairInvite.getString("senderDeviceId") != identity(c)) { "Choose an invitation from another device" }
        if (SyncTransport.mode(pairInvite) == SyncTransport.Mode.BLUETOOTH && !pairInvite.optBoolean("bluetoothLe")) {
            checkNotNull(bluetoothHost) { "Choose the paired Bluetooth device" }
            // For classic Bluetooth the invitation's host is replaced by the device the user
            // picked before any connection is made.
            pairInvite.put("host", bluetoothHost)
        }
        DeviceSync.config(c).let(SyncLimits::requireDevice)
        // "peer" marks a host reached through the relay instead of a local address.
        val host = if (SyncTransport.mode(pairInvite) == SyncTransport.Mode.INTERNET) {
            check(SyncPush.authorized(c)) {
                "This invitation is Internet-only. Sign in to obvoTo on both devices, or connect to the same Wi-Fi and create a new invitation."
            }
            "peer"
        } else {
            // Otherwise the host is this device's own address in the invitation's mode. Without
            // one, it falls back to "peer" when the relay is allowed, and fails when it is not.
            SyncTransport.address(c, SyncTransport.mode(pairInvite))
                ?: when {
                    SyncPairingRoute.mayRelay(
                        SyncTransport.mode(pairInvite).name, pairInvite.optBoolean("relay"),
                        SyncPush.authorized(c),
                    ) -> "peer"
                    else -> {
                        // A connected Wi-Fi without a usable local address gets its own message;
                        // every other case falls through to the generic error below.
                        check(SyncTransport.mode(pairInvite) != SyncTransport.Mode.WIFI ||
                              !SyncTransport.wifiConnected(c)) {
                            "Wi-Fi is connected, but Android does not have a local address for two-way pairing. Use Internet Sync on both devices."
                        }
                        error("Connect to the invitation's network or enable Internet pairing")
                    }
                }
        }
        // nextInt(900000) yields 0 to 899999, so adding 100000 always gives six digits, from
        // 100000 to 999999, which matches the [0-9]{6} check in handle.
        val code = (random.nextInt(900000) + 100000).toString()
        // The request's "key" is a fresh 32-byte secret for the future peer link, separate from
        // the invitation key used for the pairing exchange.
        val pairRequest = JSONObject().put("scannerCloud", pairInvite.optBoolean("scannerCloud")).put("port", DeviceSync.PORT)
            .put("accepted", false)
            .put("receiverDeviceId", identity(c))
            .put("invite", pairInvite).put("host", host)
            .put("name", name(c))
            .put("devApp", false)
            .put("secureFolder", SyncProfileIdentity.secureFolder())
            .put("workProfile", SyncProfileIdentity.workProfile(c))
            .put("code", code).put("key", secret())
        DeviceSync.store.update {
            SyncLimits.requireDevice(it)
            it.put("syncEnabled", true)
            // Recording the invitation id marks this device as joining it; cancelJoining removes
            // it again.
            it.put("pairJoinId", pairInvite.getString("id"))
        }
        DeviceSync.start(c)
        val deadline = SyncPairingWait.deadline(pairInvite.getLong("expires"), now())
        // Each request takes a new generation, which makes any older attempt and its timer stale.
        val generation = joinGeneration.incrementAndGet()
        joining.value = Joining(pairInvite.getString("id"), pairInvite.optString("name", "device"), deadline)
        // Fires at the deadline, or at once when the deadline has already passed. It acts only if
        // this request is still current and connecting; it then increments the generation so the
        // worker's outcome is ignored, closes the socket, and shows an expiry failure.
        Handler(Looper.getMainLooper()).postDelayed({
            if (generation == joinGeneration.get() && joining.value?.failure == null && joining.value != null) {
                joinGeneration.incrementAndGet()
                runCatching { socket?.close() }
                joining.value = Joining(pairInvite.getString("id"), pairInvite.optString("name", "device"), deadline, failure =
                    "Invitation expired. Create and copy a new code on the sending device."
                )
                changed()
            }
        }, (deadline - now()).coerceAtLeast(0L))
        changed()
        worker.execute {
            // Holds the number of the last attempt started, so a failure can report it.
            var failedAttempt = 0
            val inviteId = pairInvite.getString("id")
            val inviteName = pairInvite.optString("name", "device")
            try {
                runBlocking {
                    awaitJoin(
                        c,
                        JoinWait(generation, 1, deadline),
                        pairInvite,
                        pairRequest,
                        confirmOnConnect,
                    ) { failedAttempt = it }
                }
                // Success is shown only if no cancel, timeout or newer request has changed the
                // generation in the meantime.
                if (generation == joinGeneration.get()) {
                    availability.postValue("Compare the code · waiting for $inviteName to approve")
                    joining.postValue(null)
                    changed()
                }
            } catch (e: Exception) {
                // Stale generations and cancellations leave the UI as it is; any other exception
                // becomes a failed Joining with its message.
                if (generation == joinGeneration.get() && e !is CancellationException) {
                    joining.postValue(Joining(inviteId, inviteName, deadline, failedAttempt,
                        e.message ?: "Pairing could not be completed"))
                    changed()
                }
            }
        }
    }

    /** Sends the join request to the inviting device and records it as the pending request. */
    private suspend fun awaitJoin(
        c: Context,
        wait: JoinWait,
        pairInvite: JSONObject,
        pairRequest: JSONObject,
        confirmOnConnect: Boolean,
        onAttempt: (Int) -> Unit,
    ) {
        // A superseded attempt returns quietly, and the caller's own generation check then drops
        // the result.
        if (wait.generation != joinGeneration.get()) return
        // Checked before connecting, so an attempt never starts after the deadline.
        if (now() >= wait.deadline) error("Invitation expired. Create a new code on the sending device.")
        onAttempt(wait.attempt)
        DeviceSync.guard()
        // Sends a copy with "op" set, so the stored request template never carries an operation.
        val response = call(c, pairInvite, JSONObject(pairRequest.toString()).put("op", "request"))
        validateIdentity(pairInvite, response, identity(c), pairRequest.getString("name"))
        // The request is stored only after the inviter's reply is verified; refresh polls "status"
        // only while this key exists.
        DeviceSync.store.update { it.put("pairRequest", JSONObject(pairRequest.toString())) }
        // With confirmOnConnect the joiner accepts straight away. "accepted" is set only after the
        // inviter confirms receipt, so refresh will not add the peer on a failed acceptance.
        if (confirmOnConnect) {
            confirmRequest(c, pairInvite, pairRequest)
            DeviceSync.store.update { it.getJSONObject("pairRequest").put("accepted", true) }
        }
    }

    /**
     * Only reads the first pending success event for peers still paired; nothing is removed until
     * acknowledgeSuccess.
     */
    internal fun pendingSuccess(c: Context): SyncPairSuccess.Event? {
        val state = DeviceSync.config(c)
        return SyncPairSuccess.consume(
            SyncPairSuccessCodec.read(state), SyncPeers.ids(state).toSet(),
        ).first
    }

    fun acknowledgeSuccess(c: Context, pairId: String) {
        DeviceSync.config(c)
        var consumed = false
        DeviceSync.store.update { cfg ->
            val result = SyncPairSuccess.consume(
                SyncPairSuccessCodec.read(cfg), SyncPeers.ids(cfg).toSet(),
            )
            // Removes the event only when the caller acknowledges the same pair id that is
            // currently first; otherwise the store is left alone and "ignored" is logged.
            if (result.first?.pairId == pairId) {
                SyncPairSuccessCodec.write(cfg, result.second)
                consumed = true
            }
        }
        SyncDiagnostics.event(
            if (consumed) "pair.success_consumed" else "pair.success_ack_ignored",
            mapOf("receipt" to SyncDiagnostics.ref(pairId)),
        )
        changed()
    }

    /**
     * Sends "accept" with the request's key, code and name. The reply must match the invitation
     * and receiver and must include receiverAccepted = true, otherwise an exception is thrown.
     */
    private fun confirmRequest(c: Context, invite: JSONObject, pairRequest: JSONObject) {
        val accept = JSONObject().put("op", "accept")
            .put("key", pairRequest.getString("key"))
            .put("code", pairRequest.getString("code"))
            .put("name", pairRequest.getString("name"))
        val response = call(c, invite, accept)
        validateIdentity(
            invite,
            response,
            identity(c),
            pairRequest.getString("name"),
        )
        if (!response.optBoolean("receiverAccepted"))
            throw IllegalStateException("Sender did not acknowledge acceptance")
    }

    /**
     * Approves the stored join request only if its key still equals the one the user reviewed. The
     * network call runs on the worker, and done receives null on success or the error message on
     * the main thread.
     */
    fun approveJoining(c: Context, reviewedKey: String, done: (String?) -> Unit) {
        DeviceSync.config(c)
        DeviceSync.guard()
        val request = DeviceSync.store.read().getJSONObject("pairRequest")
        if (request.getString("key") != reviewedKey) throw IllegalStateException("Pairing invitation changed. Compare the new code.")
        val invite = request.getJSONObject("invite")
        worker.execute {
            val result = runCatching {
                if (now() >= invite.getLong("expires")) throw IllegalStateException("Invitation expired")
                confirmRequest(c, invite, request)
                // After the network exchange, the store must still hold the same key and
                // invitation id; otherwise acceptance is not recorded and done receives the
                // mismatch message.
                DeviceSync.store.update {
                    val current = it.getJSONObject("pairRequest")
                    if (current.getString("key") != request.getString("key") ||
                        current.getJSONObject("invite").getString("id") != invite.getString("id"))
                        throw IllegalStateException("Pairing invitation changed")
                    current.put("accepted", true)
                }
                changed()
            }
            Handler(Looper.getMainLooper()).post { done(result.exceptionOrNull()?.message) }
        }
    }

    /**
     * Inviter side of code entry: a matching code adds the joiner as a peer and marks the
     * invitation used. A wrong code increases the attempt count, and after five wrong codes the
     * pending request and invitation are discarded.
     */
    fun confirm(c: Context, code: String, reviewedKey: String? = null) {
        if (!BackupReadOnly.allow(c)) return
        SyncDiagnostics.event("pair.confirm_requested")
        DeviceSync.config(c)
        DeviceSync.guard()
        var matched = false
        DeviceSync.store.update {
            val pending = it.getJSONObject("pairPending")
            val invite = it.getJSONObject("pairInvite")
            // Guards against confirming a request different from the one whose code the user
            // compared.
            if (reviewedKey != null && pending.getString("key") != reviewedKey)
                throw IllegalStateException("Pairing invitation changed. Compare the new code.")
            // The invitation must be unexpired, unused, created by this device, and the one the
            // pending request was made for.
            check(now() < invite.getLong("expires") && !invite.optBoolean("used") &&
                invite.getString("senderDeviceId") == identity(c) &&
                pending.getString("invitationId") == invite.getString("id")) {
                "Pairing expired or already used"
            }
            // SyncPairIdentity decides from acceptance, confirmation, use and expiry whether
            // confirmation may proceed, and throws when it may not.
            SyncPairIdentity.confirmation(
                pending.optBoolean("receiverAccepted"), pending.optBoolean("confirmed"),
                invite.optBoolean("used"), invite.getLong("expires"), now(),
            )
            // Example: with 4 stored attempts a wrong code stores 5 and deletes both records, so
            // any later call fails at getJSONObject. The update itself completes, so the count is
            // saved before check(matched) throws below.
            val attempts = pending.optInt("attempts") + 1
            if (code != pending.getString("code")) {
                pending.put("attempts", attempts)
                if (attempts >= 5) {
                    it.remove("pairPending")
                    it.remove("pairInvite")
                }
            } else {
                // Fields shared by both descriptions of the link. A joiner that came through the
                // relay ("peer" host) is recorded as INTERNET; otherwise the invitation's
                // transport is used, with TAILSCALE as the default.
                val peerInvite = JSONObject()
                    .put("transport",
                        if (pending.getString("host") == "peer") "INTERNET"
                        else invite.optString("transport", "TAILSCALE"))
                    .put("id", invite.getString("id"))
                    .put("key", pending.getString("key"))
                    .put("expires", 0)
                // The first object describes the joiner (remote host, port, name, profile flags,
                // its device id). The second describes this device's own endpoint with its sender
                // id. The joiner's refresh adds the mirror pair.
                SyncPeers.add(it,
                    JSONObject(peerInvite.toString())
                        .put("host", pending.getString("host"))
                        .put("port", SyncProfilePorts.remote(pending.optInt("port", 47839)))
                        .put("name", pending.getString("name"))
                        .put("platform", pending.optString("platform"))
                        .put("devApp", pending.optBoolean("devApp"))
                        .put("secureFolder", pending.optBoolean("secureFolder"))
                        .put("workProfile", pending.optBoolean("workProfile"))
                        .put("deviceId", pending.getString("receiverDeviceId"))
                        .put("localCloud", SyncPairRoles.localCloud(
                            invite.optBoolean("scannerCloud"), false)),
                    JSONObject(peerInvite.toString())
                        .put("host", invite.getString("host"))
                        .put("deviceId", invite.getString("senderDeviceId")))
                // Marks pending as confirmed, which the joiner's "status" poll reads; marking the
                // invitation used blocks further requests and confirmations for it.
                pending.put("confirmed", true)
                invite.put("used", true)
                SyncPairSuccessCodec.record(it, invite.getString("id"))
                matched = true
                SyncDiagnostics.event("pair.confirmed", mapOf(
                    "localCloud" to SyncPairRoles.localCloud(
                        invite.optBoolean("scannerCloud"), false),
                    "invitation" to SyncDiagnostics.ref(invite.getString("id")),
                    "sender" to SyncDiagnostics.ref(invite.getString("senderDeviceId")),
                    "receiver" to SyncDiagnostics.ref(pending.getString("receiverDeviceId")),
                ))
            }
        }
        changed()
        // Thrown after the store update and changed(), so a wrong code still has its attempt count
        // saved and shown.
        check(matched) { "Code did not match. After five attempts, create a new invitation." }
        SyncDiagnostics.event("pair.success_receipt_queued", mapOf(
            "receipt" to SyncDiagnostics.ref(DeviceSync.config(c).getJSONObject("pairInvite").getString("id")),
            "role" to "inviter",
        ))
        availability.postValue("Paired · checking connection…")
    }

    /** Starts the sync service after app open only when pairing state still needs it. */
    internal fun resumeOnAppOpen(c: Context) {
        val state = DeviceSync.config(c)
        val invite = state.optJSONObject("pairInvite")
        val request = state.optJSONObject("pairRequest")
        val requestInvite = request?.optJSONObject("invite")
        // Counts as paired only with both stored keys and a way to reach the peer, either a local
        // address or push sign-in.
        val paired = state.has("peer") && state.has("pairedHost") &&
            (DeviceSync.address() != null || SyncPush.authorized(c))
        val needsStart = SyncPairingResume.needed(
            now(), paired,
            requestInvite?.optLong("expires"),
            invite?.optLong("expires"),
            invite?.optBoolean("copied") == true,
        )
        if (needsStart) DeviceSync.start(c)
    }

    /**
     * Keeps one pairing listener matching the current invitation's route, or WIFI when there is
     * none. It does nothing when the route is unchanged; otherwise it closes the old listener and
     * starts a thread for the new route. INTERNET invitations and missing addresses leave no
     * listener.
     */
    fun listen(c: Context) {
        val invite = DeviceSync.config(c).optJSONObject("pairInvite")
        val mode = invite?.let(SyncTransport::mode) ?: SyncTransport.Mode.WIFI
        // Pairing listens only on a local interface; Internet invitations go through the relay.
        val route = if (mode == SyncTransport.Mode.INTERNET) null
            else SyncTransport.address(c, mode)?.let {
                SyncPairingRoute.Route(mode.name, it)
            }
        val binding = synchronized(listenerLock) {
            // This return leaves listen itself, so an unchanged route keeps the running thread and
            // its server.
            if (route == listenerBinding?.route) return
            runCatching { server?.close() }; server = null
            // A null route clears the binding, which also marks any old thread as superseded.
            listenerBinding = route?.let(::ListenerBinding)
            listenerBinding
        }
        if (binding == null) {
            SyncDiagnostics.event("pair.local_listener_not_needed")
            return
        }

        // Opens the listener only if its binding is still current, then accepts connections one at
        // a time. A failing handshake is logged and the loop continues, and accept timeouts just
        // retry, so only closing the listener ends the loop.
        Thread({
            var active: SyncTransport.Listener? = null
            try {
            active = synchronized(listenerLock) {
                // Superseded before opening: the thread exits, and the finally block below has
                // nothing of its own to close.
                if (listenerBinding != binding) return@Thread
                SyncTransport.listen(c, pairPort, mode, binding.route.host).also { server = it }
            }
            SyncDiagnostics.event("pair.listener_ready", mapOf("transport" to mode.name))
            while (!active.isClosed()) {
                // Called once per accepted connection, and again after each accept timeout, inside
                // the outer try, so any exception it throws ends the listener thread.
                DeviceSync.guard()
                try {
                    active.accept().use {
                        try { handle(c, it) } catch (failure: Throwable) {
                            SyncDiagnostics.event("pair.handshake_failed", error = failure)
                        }
                    }
                } catch (_: SocketTimeoutException) {
                    continue
                }
            }
            } catch (failure: Throwable) {
                // Failures are logged only for the current binding; errors caused by stop or a
                // newer listen closing this one stay silent.
                val current = synchronized(listenerLock) { listenerBinding == binding }
                if (current) SyncDiagnostics.event("pair.listener_failed", error = failure)
            } finally {
                synchronized(listenerLock) {
                    runCatching { active?.close() }
                    // Clears the shared fields only if they still belong to this thread, so a
                    // newer listener is not affected.
                    if (listenerBinding == binding) {
                        listenerBinding = null
                        server = null
                    }
                }
            }
        }, "obvoto-pairing").start()
    }

    private fun alertPairRequest(c: Context, id: String, expires: Long) {
        // No alert when pairing notifications are hidden or the invitation has already expired.
        if (SyncPreferences.hidden(c) || expires <= now()) return
        AppNotifications.register(c)
        val open = Intent(c, MainActivity::class.java)
            .putExtra("showDeviceSync", true)
            .putExtra("sync.page", "Devices")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code comes from the invitation id, so repeated alerts for one invitation
        // reuse one PendingIntent and one notification id and replace each other.
        val requestCode = "pair-request:$id".hashCode()
        val pending = PendingIntent.getActivity(
            c, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(c, "sync_folder_requests")
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle("Device pairing request")
            .setContentText("Open obvoTo to compare the verification code and review the request.")
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setTimeoutAfter((expires - now()).coerceAtLeast(1L))
            .build()
        AppNotifications.post(c, requestCode, notification)
    }

    /** Answers one incoming pairing request ("request", "status" or "accept") on the inviting device. */
    internal fun handle(c: Context, s: Socket) {
        SyncDiagnostics.event("pair.incoming", when {
            SyncTransport.remoteBluetooth(s) != null -> mapOf("transport" to "BLUETOOTH")
            s !is SyncBufferedSocket -> mapOf(
                "transport" to "TCP", "local" to "${s.localAddress.hostAddress}:${s.localPort}",
                "remote" to "${s.inetAddress.hostAddress}:${s.port}")
            else -> mapOf("transport" to "PAIR_RELAY")
        })
        // The invitation must be copied and unexpired. Otherwise the exception leaves handle
        // before any reply is sent, and listen logs it as a failed handshake.
        val invite = DeviceSync.store.read().getJSONObject("pairInvite")
        check(invite.optBoolean("copied") && now() < invite.getLong("expires")) {
            "Invitation expired or not copied"
        }
        // Relay connections pass SyncWire the remaining invitation window from SyncPairingWindow;
        // direct ones pass 30000.
        val timeout = if (s is SyncBufferedSocket)
            SyncPairingWindow.remaining(invite.getLong("expires"), now()) else 30000
        // Server side (true) of the exchange keyed by the invitation key; call opens the client
        // side.
        SyncWire(s, SyncStore.decode(invite.getString("key")), true, timeout).use { wire ->
            s.soTimeout = if (s is SyncBufferedSocket) 30000 else 5000
            val request = JSONObject(wire.receive().toString(Charsets.UTF_8))
            DeviceSync.guard()
            // Any exception inside becomes a reply of {"error": message}, which call on the joiner
            // turns back into an exception.
            val response = runCatching {
                // Role agreement is checked only for "request"; the other operations rely on the
                // pending record that request created.
                if (request.optString("op") == "request") SyncPairRoles.requireAgreement(
                    invite.optBoolean("scannerCloud"), request.optBoolean("scannerCloud"),
                )
                // For every operation, the message must name this invitation, its sender and a
                // receiver, checked against this device's identity.
                SyncPairIdentity.requireRequest(
                    invite.optLong("identityVersion"), invite.getString("id"),
                    invite.getString("senderDeviceId"), identity(c),
                    request.getString("id"), request.getString("senderDeviceId"),
                    request.getString("receiverDeviceId"),
                )
            when (request.getString("op")) {
                "request" -> {
                    SyncPairIdentity.fresh(
                        invite.optLong("identityVersion"), invite.getString("id"),
                        invite.getString("senderDeviceId"), invite.getString("name"),
                        invite.getLong("expires"), now(), invite.optBoolean("used"),
                        SyncPeers.ids(DeviceSync.store.read()).contains(invite.getString("id")),
                    )
                    // A display name must be non-blank and at most 80 characters.
                    require(request.getString("name").isNotBlank() && request.getString("name").length <= 80)
                    // For Bluetooth the host is taken from the connection itself, overriding
                    // whatever the joiner claimed.
                    SyncTransport.remoteBluetooth(s)?.let { request.put("host", it) }
                    // A "peer" host counts as INTERNET only when the invitation allowed the relay;
                    // otherwise the host is validated against the invitation's transport.
                    val route = JSONObject().put("host", request.getString("host"))
                        .put("transport",
                            if (request.getString("host") == "peer" &&
                                invite.optBoolean("relay")) "INTERNET"
                            else invite.optString("transport", "TAILSCALE"))
                    SyncTransport.validate(route)
                    require(request.getString("code").matches(Regex("[0-9]{6}")))
                    require(SyncStore.decode(request.getString("key")).size == 32)
                    var notify = false
                    // Checks the invitation again inside the transaction. Only one pending request
                    // may exist: a repeat that SyncPairingWait.matchesPending accepts as the same
                    // request passes, a different one is refused, and the stored pending record is
                    // never overwritten.
                    DeviceSync.store.update { config ->
                        val active = config.getJSONObject("pairInvite")
                        val current = active
                        check(current.getString("id") == invite.getString("id") &&
                            current.getString("key") == invite.getString("key") &&
                            current.optBoolean("copied") && !current.optBoolean("used") &&
                            now() < current.getLong("expires")) {
                            "Pairing invitation changed or expired"
                        }
                        SyncLimits.requireDevice(config)
                        val pending = config.optJSONObject("pairPending")
                        if (pending != null) {
                            check(
                                SyncPairingWait.matchesPending(
                                    invite.getString("id"),
                                    pending::optString,
                                    request::optString,
                                ),
                            ) { "Another request is awaiting confirmation" }
                        }
                        if (pending == null) {
                            // Only the first request for an invitation triggers the notification.
                            notify = true
                            config.put("pairPending", JSONObject()
                                .put("invitationId", invite.getString("id"))
                                .put("receiverDeviceId", request.getString("receiverDeviceId"))
                                .put("host", request.getString("host"))
                                .put("platform", request.optString("platform"))
                                .put("port", SyncProfilePorts.remote(request.optInt("port", 47839)))
                                .put("name", request.getString("name"))
                                .put("devApp", request.optBoolean("devApp"))
                                .put("secureFolder", request.optBoolean("secureFolder"))
                                .put("workProfile", request.optBoolean("workProfile"))
                                .put("code", request.getString("code"))
                                .put("key", request.getString("key")))
                        }
                    }
                    // Notification failures are swallowed so they cannot turn a recorded request
                    // into an error reply.
                    if (notify) runCatching {
                        alertPairRequest(c, invite.getString("id"), invite.getLong("expires"))
                    }
                    SyncDiagnostics.event("pair.identity_bound", mapOf(
                        "invitation" to SyncDiagnostics.ref(invite.getString("id")),
                        "sender" to SyncDiagnostics.ref(invite.getString("senderDeviceId")),
                        "receiver" to SyncDiagnostics.ref(request.getString("receiverDeviceId")),
                    ))
                    changed()
                    // Reads the stored pending record back, so a repeated request is answered with
                    // the originally bound values.
                    val waitingInvite = DeviceSync.store.read().getJSONObject("pairPending")
                    identityResponse(invite, waitingInvite).put("waiting", true)
                        .put("requestHost", request.getString("host"))
                }
                "status", "accept" -> {
                    val state = DeviceSync.store.read()
                    require(state.getJSONObject("pairInvite").getString("id") == invite.getString("id")) {
                        "Pairing invitation changed"
                    }
                    val receiverInvite = state.getJSONObject("pairPending")
                    // "status" and "accept" must carry the pending request's key and receiver id,
                    // for the invitation now stored.
                    require(request.getString("key") == receiverInvite.getString("key") &&
                        request.getString("receiverDeviceId") == receiverInvite.getString("receiverDeviceId") &&
                        receiverInvite.getString("invitationId") == invite.getString("id"))
                    if (request.getString("op") == "accept") {
                        check(request.getString("code") == receiverInvite.getString("code")) {
                            "Confirmation code does not match"
                        }
                        // Checks again inside the transaction that the invitation is current,
                        // copied, unused and unexpired, and that the stored and incoming
                        // acceptance values match.
                        DeviceSync.store.update { config ->
                            val active = config.getJSONObject("pairInvite")
                            val pending = config.getJSONObject("pairPending")
                            val current = active
                            check(current.getString("id") == invite.getString("id") &&
                                current.getString("key") == invite.getString("key") &&
                                current.optBoolean("copied") && !current.optBoolean("used") &&
                                now() < current.getLong("expires")) {
                                "Pairing invitation changed or expired"
                            }
                            SyncPairIdentity.acceptance(
                                SyncPairIdentity.Acceptance(
                                    invite.getString("id"), invite.getString("senderDeviceId"),
                                    pending.getString("receiverDeviceId"),
                                    pending.getString("key"), pending.getString("code"),
                                ),
                                SyncPairIdentity.Acceptance(
                                    request.getString("id"), request.getString("senderDeviceId"),
                                    request.getString("receiverDeviceId"),
                                    request.getString("key"), request.getString("code"),
                                ),
                            )
                            check(pending.getString("invitationId") == invite.getString("id")) {
                                "Pairing invitation changed"
                            }
                            // confirm on this device reads this flag through
                            // SyncPairIdentity.confirmation.
                            pending.put("receiverAccepted", true)
                        }
                        changed()
                    }
                    // "confirmed" is set by confirm on this device and is what the joiner's
                    // refresh waits for. receiverAccepted is reported true right away for an
                    // accept, even though receiverInvite was read before the update.
                    identityResponse(invite, receiverInvite)
                        .put("confirmed", receiverInvite.optBoolean("confirmed"))
                        .put("receiverAccepted", request.getString("op") == "accept" ||
                            receiverInvite.optBoolean("receiverAccepted"))
                }
                else -> error("Unsupported pairing request")
            } }
                .onFailure { SyncDiagnostics.event("pair.request_rejected", error = it) }
                .getOrElse { JSONObject().put("error", it.message ?: "Pairing failed") }
            wire.send(response.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Each call first sets the force flags and runs the unpair and revocation helpers. The
     * checking pass then runs on the worker only if sync is enabled and no other pass is running;
     * otherwise the call returns early.
     */
    fun refresh(c: Context, force: Boolean = false, foregroundCheck: Boolean = false) {
        if (force || foregroundCheck) forceRefresh.set(true)
        if (force) SyncPush.start(c, true)
        SyncUnpair.retry(c)
        SyncPush.flushRevocations(c)
        DeviceSync.init(c)
        if (!DeviceSync.enabled(c) || !checking.compareAndSet(false, true)) return
        worker.execute {
            try {
                // Removes an expired invitation and its pending request atomically; the predicate
                // and the removal run as one store operation.
                if (DeviceSync.store.updateIfMetadata(
                        { state ->
                            val invite = state.optJSONObject("pairInvite")
                            invite != null && SyncPairLease.expired(
                                invite.getLong("expires"), invite.getLong("copyUntil"),
                                invite.optBoolean("copied"), now(),
                            )
                        },
                        {
                            it.remove("pairInvite")
                            it.remove("pairPending")
                        },
                    )) {
                    availability.postValue("Invitation expired · create a new one")
                    changed()
                }
                // A scanned invitation polls the sender until it confirms the code.
                val request = DeviceSync.store.readUi().optJSONObject("pairRequest")
                if (request != null) {
                    try {
                        val scannedInvite = request.getJSONObject("invite")
                        // An expired scanned invitation is removed, and the thrown error is caught
                        // and logged just below, not shown to the user.
                        if (now() >= scannedInvite.getLong("expires")) {
                            DeviceSync.store.update { it.remove("pairRequest") }
                            changed()
                            throw IllegalStateException("Pairing expired; create a new invitation")
                        }
                        DeviceSync.guard()
                        val status = call(c, scannedInvite, JSONObject().put("op", "status")
                            .put("key", request.getString("key")))
                        validateIdentity(
                            scannedInvite, status, identity(c), request.getString("name"),
                        )
                        // The peer is added only when this device has accepted and the inviter
                        // reports the code as confirmed.
                        if (request.optBoolean("accepted") && status.optBoolean("confirmed")) {
                            val scannedPeer = JSONObject()
                                .put("transport",
                                    scannedInvite.optString("transport", "TAILSCALE"))
                                .put("id", scannedInvite.getString("id"))
                                .put("key", request.getString("key"))
                                .put("expires", 0)
                            // Adds the inviter as the remote side and this device as the local
                            // side, records a success receipt, and removes "pairRequest" in the
                            // same transaction, so polling stops.
                            DeviceSync.store.update {
                                SyncPeers.add(it,
                                    JSONObject(scannedPeer.toString())
                                        .put("host", scannedInvite.getString("host"))
                                        .put("port", SyncProfilePorts.remote(scannedInvite.optInt("port", 47839)))
                                        .put("name", scannedInvite.getString("name"))
                                        .put("devApp", scannedInvite.optBoolean("devApp"))
                                        .put("secureFolder", scannedInvite.optBoolean("secureFolder"))
                                        .put("workProfile", scannedInvite.optBoolean("workProfile"))
                                    .put("deviceId", scannedInvite.getString("senderDeviceId"))
                                        .put("localCloud", SyncPairRoles.localCloud(
                                            scannedInvite.optBoolean("scannerCloud"), true)),
                                    JSONObject(scannedPeer.toString())
                                        .put("host", request.getString("host"))
                                        .put("deviceId", identity(c)))
                                SyncPairSuccessCodec.record(it, scannedInvite.getString("id"))
                                it.remove("pairRequest")
                            }
                            SyncDiagnostics.event("pair.success_receipt_queued", mapOf(
                                "receipt" to SyncDiagnostics.ref(scannedInvite.getString("id")),
                                "role" to "joiner",
                            ))
                            changed()
                        }
                    } catch (e: Exception) {
                        SyncDiagnostics.event("pair.pending_check_failed", error = e)
                    }
                }
                val id = DeviceSync.store.readUi()
                val peers = SyncPeers.ids(id)
                selectedPeer = SyncPeers.selected(id)
                // These messages apply only when no peers are paired and no request is pending;
                // otherwise onPeerStates sets availability.
                if (peers.isEmpty() && request == null)
                    availability.postValue(
                        if (id.has("pairPending")) "Waiting for six-digit confirmation"
                        else id.optJSONObject("pairInvite")
                            ?.takeIf { it.optBoolean("copied") && !it.optBoolean("used") }
                            ?.let { "Waiting for the other device" } ?: "Not paired",
                    )
                // Closes and removes cached control sessions of peers that are no longer paired.
                controls.keys.filterNot(peers::contains).forEach { controls.remove(it)?.session?.close() }
            // Passes the consumed force flag and a value of 300000 ms when SyncPush is connected,
            // 30000 ms otherwise, plus the retry delay. Each peer is probed through probePeer.
            peerChecks.refresh(
                peers, forceRefresh.getAndSet(false),
                if (SyncPush.connected) 300_000L else 30_000L,
                SyncRetry.delay(c),
            ) { peerId -> probePeer(c, peerId) }
            } catch (failure: Throwable) {
                SyncDiagnostics.event("pair.connection_failed", error = failure)
                // Any failure here picks the message by whether a peer is stored; reading the
                // store may itself fail, which then counts as not paired.
                val paired = runCatching { DeviceSync.store.readUi().has("peer") }.getOrDefault(false)
                availability.postValue(
                    if (paired) "Paired · busy or unreachable; check the selected connection and open Sync on both devices"
                    else failure.message ?: "Waiting for device"
                )
            } finally {
                checking.set(false)
            }
        }
    }

    internal fun deliverFolderOffer(c: Context, peerId: String, folderId: String) =
        deliverFolderControl(c, peerId, folderId, acceptance = false)
    internal fun deliverFolderAcceptance(c: Context, peerId: String, requestId: String) =
        deliverFolderControl(c, peerId, requestId, acceptance = true)

    /** Tries a direct control session, then the push queue, then one delayed retry. */
    private fun deliverFolderControl(c: Context, peerId: String, folderId: String, acceptance: Boolean) {
        val app = c.applicationContext
        folderControlWorker.execute {
            // An offer passes a null acceptance id but still forces a fresh control session; an
            // acceptance passes its request id.
            var sent = probePeer(app, peerId, folderId.takeIf { acceptance }, true)
            val operation = if (acceptance) "folder.acceptance_delivery" else "folder.offer_delivery"
            SyncDiagnostics.event(operation, mapOf(
                "peer" to SyncDiagnostics.ref(peerId),
                "folder" to SyncDiagnostics.ref(folderId),
                "sent" to sent,
            ))
            if (sent) return@execute
            if (!SyncPush.queueFolderControl(app, peerId, folderId, acceptance))
                folderControlWorker.schedule({
                    sent = probePeer(app, peerId, folderId.takeIf { acceptance }, true)
                    SyncDiagnostics.event(operation, mapOf(
                        "peer" to SyncDiagnostics.ref(peerId),
                        "folder" to SyncDiagnostics.ref(folderId),
                        "sent" to sent,
                    ))
                    if (!sent && !SyncPush.queueFolderControl(app, peerId, folderId, acceptance))
                        refresh(app, force = true)
                }, 1500, TimeUnit.MILLISECONDS)
        }
    }

    /** Records the peer's cloud role only while it is still unknown. */
    internal fun learnCloud(peerId: String, remoteCloud: Boolean): Boolean {
        if (!DeviceSync.store.updateIfMetadata(
                { state ->
                    peerId in SyncPeers.ids(state) &&
                        SyncPeers.localCloud(SyncPeers.view(state, peerId)) == null
                },
                {
                    SyncPeers.update(it, peerId) { peer ->
                        SyncPeers.learnCloud(peer, remoteCloud)
                    }
                    // The update lambda must return a value; Unit is returned because the value is
                    // not used.
                    Unit
                },
            )) return false
        return true
    }

    /** Authenticates one peer over a control session and exchanges folder control state. */
    private fun probePeer(
        c: Context,
        peerId: String,
        acceptanceId: String? = null,
        freshControl: Boolean = acceptanceId != null,
    ): Boolean {
        // Returns false without any network activity when sync is off or the peer's state cannot
        // be read.
        if (!DeviceSync.enabled(c)) return false
        val state = runCatching { DeviceSync.store.readPeerUi(peerId) }.getOrNull() ?: return false
        val peer = state.getJSONObject("peer")
        val probeStart = SystemClock.elapsedRealtime()
        SyncDiagnostics.event("peer.probe_start", mapOf(
            "peer" to SyncDiagnostics.ref(peerId),
            "transport" to SyncTransport.preferred(c, peer).name,
            "endpointRef" to SyncDiagnostics.ref(peer.optString("host"))))
        val result = runCatching {
            // The cache key combines the peer key and the preferred transport, so a change of
            // either makes the cached session stale.
            val controlKey = peer.getString("key") + ":" + SyncTransport.preferred(c, peer).name
            val session: SyncTransport.Session
            // A fresh session is never cached and is always closed in the finally below.
            if (freshControl) {
                session = SyncTransport.openControl(c, peer)
            } else {
                // Removes and closes a cached session whose key changed or whose socket is already
                // closed before reuse.
                if (controls[peerId]?.let { it.key != controlKey || it.session.socket.isClosed } == true)
                    controls.remove(peerId)?.session?.close()
                // A session is kept for reuse only when the peer advertised persistent control.
                session = controls[peerId]?.session ?: SyncTransport.openControl(c, peer, true)
                    .also { opened ->
                        if (opened.welcome.optBoolean("persistentControl"))
                            controls[peerId] = Control(controlKey, opened)
                    }
            }
            try {
                val wire = session.wire
                // Every exchange on the session, new or reused, gets a 5-second read timeout.
                session.socket.soTimeout = 5000
                val welcome = session.welcome
                val remoteFolders = welcome.optJSONArray("folders") ?: JSONArray()
                val current = DeviceSync.store.readPeerUi(peerId)
                // The outgoing message combines folder offers, allowed only when the peer reports
                // toolSync of at least 1, with outgoing cloud state and the optional acceptance.
                // The local cloud role, transport settings and device names are added below.
                val control = SyncFolderControl.request(
                    SyncFolderRequests.offers(current, welcome.optInt("toolSync") >= 1),
                    SyncFolderCloud.outgoing(current),
                    acceptanceId?.let { SyncFolderRequests.acceptance(current, it) },
                ).let(::JSONObject)
                SyncPeers.localCloud(current)?.let {
                    control.put("cloudLocal", it)
                }
                SyncTransport.controlSettings(current, control)
                SyncDeviceNames.outgoing(current, control)
                wire.send(control.toString().toByteArray(Charsets.UTF_8))
                val reply = JSONObject(wire.receive().toString(Charsets.UTF_8))
                // A reply without "ok": true fails the probe, which then counts as
                // unauthenticated.
                check(reply.optBoolean("ok")) { "Check failed." }
                SyncFolderControl.applyReply(
                    reply::optJSONArray, JSONArray(), remoteFolders,
                    {
                        // A newly learned cloud role posts a change; the name and transport
                        // settings in the reply are handed on to their own handlers.
                        if (reply.has("cloudLocal") && learnCloud(peerId, reply.getBoolean("cloudLocal")))
                            changed()
                        SyncDeviceNames.receive(c, peerId, reply)
                        SyncTransport.receiveControlSettings(peerId, reply)
                    },
                    { SyncFolderCloud.receive(c, peerId, it) },
                    { replies, destinations ->
                        SyncFolderRequests.replies(c, replies, destinations, peerId)
                    },
                )
            } finally {
                // Persistent sessions stay open for reuse, except for fresh ones; all others close
                // after the single exchange.
                if (freshControl || !session.welcome.optBoolean("persistentControl"))
                    session.close()
            }
        }
        result.exceptionOrNull()?.let {
            // After any failure the cached session is dropped and closed, so the next probe opens
            // a new one.
            if (!freshControl) controls.remove(peerId)?.session?.let {
                runCatching { it.close() }
            }
            SyncDiagnostics.event("peer.unreachable", mapOf(
                "peer" to SyncDiagnostics.ref(peerId)), it)
        }
        SyncDiagnostics.event("peer.probe_complete", mapOf(
            "peer" to SyncDiagnostics.ref(peerId),
            "authenticated" to result.isSuccess,
            "elapsedMs" to SystemClock.elapsedRealtime() - probeStart,
            "reusedControl" to controls.containsKey(peerId),
        ))
        val authenticated = result.isSuccess
        // Success means authenticated: auto-run is told the peer is available, and a push refresh
        // is posted to the main thread.
        if (authenticated) {
            SyncAutoRun.peerAvailable(c, peerId)
            Handler(Looper.getMainLooper()).post { SyncPush.refresh(c) }
        }
        return authenticated
    }

    fun isListening() = synchronized(listenerLock) { listenerBinding != null }

    /**
     * Closes every control session and clears scheduled peer checks. The listener binding is
     * cleared before the server is closed, so the listener thread sees it is superseded and logs
     * no failure. Any outgoing pairing socket is closed last.
     */
    fun stop() {
        controls.values.forEach { runCatching { it.session.close() } }
        controls.clear()
        peerChecks.clear()
        synchronized(listenerLock) {
            listenerBinding = null
            runCatching { server?.close() }
            server = null
        }
        runCatching { socket?.close() }
    }

    /**
     * A cached control session with the key it was opened under, compared by probePeer to detect a
     * changed peer key or transport.
     */
    private data class Control(val key: String, val session: SyncTransport.Session)
    /**
     * Deliberately compared by identity, so each call to listen yields a distinct marker even for
     * an equal route.
     */
    private class ListenerBinding(val route: SyncPairingRoute.Route)
}
