/*
 * Opens authenticated connections to paired peers and accepts incoming ones. Outgoing calls pick a
 * route (Wi-Fi, a VPN network, classic or LE Bluetooth, or an internet path), connect a socket,
 * and run a hello/welcome handshake that yields a Session. Whatever the handshake reveals
 * (endpoints, port, platform and profile flags) is written back into the peer record through
 * DeviceSync's store, and pairing listeners are notified only when a visible field changed. On the
 * receiving side, listen builds one server for one transport, and LocalListeners keeps a changing
 * set of them, feeding accepted sockets into one bounded queue. A single daemon scheduler closes
 * Bluetooth sockets whose connect or I/O overruns its deadline, which is how blocking Bluetooth
 * calls get timeouts.
 */
package app.iso.gk.sync

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object SyncTransport {
    enum class Mode {
        INTERNET,TAILSCALE,WIFI,BLUETOOTH;
        /**
         * The text comes from SyncConnectionChoices.statusLabel, looked up by the enum constant's
         * name.
         */
        val label:String get() = SyncConnectionChoices.statusLabel(name)
    }

    /**
     * The order follows SyncConnectionChoices.items, mapped by id; an id that matches no constant
     * makes valueOf throw while this object initialises.
     */
    val availableModes: List<Mode> = SyncConnectionChoices.items.map { Mode.valueOf(it.id) }
    // Closes sockets whose connect or I/O runs past its deadline.
    private val deadlines = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
        Thread(runnable, "sync-transport-deadlines").apply { isDaemon = true }
    }).apply { removeOnCancelPolicy = true }

    /**
     * Any name not offered, including a blank one, falls back to WIFI; e.g. available("") returns
     * WIFI.
     */
    internal fun available(value:String) = availableModes.firstOrNull { it.name == value } ?: Mode.WIFI
    /**
     * The device default comes from defaultTransport, or from the transport key when that is
     * blank; displayedDefault also weighs current Wi-Fi and internet state, and the result is
     * forced into availableModes.
     */
    fun mode(c:Context):Mode {
        val config = DeviceSync.config(c)
        val transport = config.optString("defaultTransport").ifBlank{config.optString("transport")}
        val manager = c.getSystemService(ConnectivityManager::class.java)
        // This is true only when the active network exists and reports the INTERNET capability; no
        // active network gives false.
        val internet = manager.activeNetwork?.let{manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}==true
        return available(SyncConnectionRoute.displayedDefault(transport,wifiConnected(c),internet))
    }
    /**
     * A missing transport key means TAILSCALE here, while preferred and folderRoute default to
     * WIFI; an unknown name makes valueOf throw.
     */
    fun mode(peer:JSONObject) = Mode.valueOf(peer.optString("transport","TAILSCALE"))
    fun preferred(c:Context,peer:JSONObject):Mode {
        // This is tri-state: absent gives null, so "not stated" is kept distinct from an explicit
        // false.
        val localCloud = if(peer.has("localCloud"))peer.getBoolean("localCloud") else null
        // The device's automatic default is only consulted when localCloud is not false and no
        // per-folder transport override is set; otherwise null is passed on.
        val automatic = if(localCloud!=false&&peer.optString("_folderTransport").isBlank()) with(DeviceSync.config(c)){SyncConnectionRoute.automaticDefault(optString("defaultTransport").ifBlank{optString("transport")})} else null
        // cloudDefaultTransport is passed only when the key exists, so a present but empty value
        // reaches preferred as "" rather than null; the chosen name must match a constant or
        // valueOf throws.
        return Mode.valueOf(SyncConnectionRoute.preferred(peer.optString("_folderTransport"),localCloud,(if(peer.has("cloudDefaultTransport"))peer else null)?.optString("cloudDefaultTransport"),automatic,peer.optString("transport","WIFI")))
    }
    /**
     * A blank cloudDefaultTransport becomes null, and the folder's own received flag and
     * connection are weighed against the device and peer defaults.
     */
    internal fun folderRoute(c:Context,peer:JSONObject,folder:SyncFolders.Folder):String = SyncConnectionRoute.forFolder(folder.received,folder.connection,peer.optString("cloudDefaultTransport").takeIf(String::isNotBlank),with(DeviceSync.config(c)){SyncConnectionRoute.automaticDefault(optString("defaultTransport").ifBlank{optString("transport")})},peer.optString("transport","WIFI"))

    /**
     * The fallback to transport and WIFI applies only when defaultTransport is absent, not when it
     * is blank, unlike mode(Context).
     */
    internal fun controlSettings(cfg:JSONObject,message:JSONObject) { message.put("cloudDefaultTransport",SyncConnectionRoute.automaticDefault(cfg.optString("defaultTransport",cfg.optString("transport","WIFI")))) }
    internal fun receiveControlSettings(peerId:String,message:JSONObject) {
        val selected = message.optString("cloudDefaultTransport")
        // Blank or unknown names are ignored, so a peer cannot store a transport this build does
        // not offer.
        if(availableModes.none{it.name==selected}) return
        var changed = false
        // changed is set inside the update lambda, so a repeat of the stored value writes nothing,
        // logs nothing and sends no notification.
        DeviceSync.store.updatePeer(peerId){cfg->
            val peer = cfg.getJSONObject("peer")
            if(peer.optString("cloudDefaultTransport")!=selected){
                peer.put("cloudDefaultTransport",selected)
                changed = true
            }
        }
        if(changed){
            SyncDiagnostics.event("cloud.connection_updated",mapOf("transport" to selected,"peer" to SyncDiagnostics.ref(peerId)))
            SyncPairing.notifyChanged()
        }
    }

    fun endpoints(c:Context):JSONObject = JSONObject().put("port",DeviceSync.PORT).apply{ for(m in availableModes) address(c,m)?.let{put(m.name,it)} }
    /**
     * Merges what a handshake revealed into the stored peer; endpoint and port changes are saved
     * but only platform and profile-flag changes trigger notifyChanged.
     */
    internal fun learn(peerId:String,authenticatedKey:String,values:JSONObject?,bluetooth:String?=null,platform:String? = null,secureFolder:Boolean?=null,workProfile:Boolean?=null,devApp:Boolean?=null){
        // With nothing to learn, no store update runs at all.
        if(values==null&&bluetooth==null&&platform==null&&secureFolder==null&&workProfile==null&&devApp==null) return
        var changed = false
        DeviceSync.store.updatePeerMetadata(peerId){ peer ->
            SyncTransferHello.requireCurrentKey(authenticatedKey,peer.getString("key"))
            val endpoints = peer.optJSONObject("endpoints") ?: JSONObject()
            // When values is null every lookup yields null, so only the Bluetooth and flag
            // arguments can change anything.
            val advertisement = SyncNetworkEndpoint.advertisement({ key -> values?.opt(key) })
            advertisement.hosts.forEach{endpoints.put(it.key,it.value)}
            // Endpoint hosts are added or overwritten, never removed; a Bluetooth value is kept
            // only when it is a well-formed hardware address.
            if(bluetooth!=null&&BluetoothAdapter.checkBluetoothAddress(bluetooth))endpoints.put("BLUETOOTH",bluetooth)
            peer.put("endpoints",endpoints)
            advertisement.port?.let{peer.put("port",it)}
            // Each flag is compared with optBoolean, whose default is false, so learning false for
            // a peer that never stored the flag counts as no change.
            if(devApp!=null&&peer.optBoolean("devApp")!=devApp){
                peer.put("devApp",devApp)
                changed = true
            }
            if(workProfile!=null&&peer.optBoolean("workProfile")!=workProfile){
                peer.put("workProfile",workProfile)
                changed = true
            }
            if(secureFolder!=null&&peer.optBoolean("secureFolder")!=secureFolder){
                peer.put("secureFolder",secureFolder)
                changed = true
            }
            if(platform!=null){
                val value = SyncPlatform.normalized(platform)
                if(peer.optString("platform")!=value){
                    peer.put("platform",value)
                    changed = true
                }
            }
        }
        if(changed) SyncPairing.notifyChanged()
    }
    fun bindBluetooth(context:Context,peerId:String,address:String) {
        // The address must belong to a device already bonded in system settings; otherwise an
        // IllegalArgumentException with this message is thrown.
        require(bonded(context).any{it.second==address}){"Pair the devices in Android Bluetooth settings first"}
        DeviceSync.configurePeer(context,peerId){ config ->
            val peer = config.getJSONObject("peer")
            val endpoints = peer.optJSONObject("endpoints") ?: JSONObject()
            peer.put("endpoints",endpoints.put("BLUETOOTH",address))
        }
    }
    /**
     * Sets one folder pair's connection mode; when bluetoothHost is given it also becomes the
     * peer's Bluetooth endpoint.
     */
    fun select(c:Context,id:String,mode:Mode,bluetoothHost:String?=null,folderId:String){
        DeviceSync.configurePeer(c,id){ cfg ->
            val current = SyncFolders.list(cfg).firstOrNull { folder -> folder.id == folderId } ?: error("This folder pair was removed")
            SyncFolderEditPolicy.requireCloudEdit(
                current.received,
                SyncFolderCloud.pending(cfg,folderId),
            )
            val peer = cfg.getJSONObject("peer")
            // The host is validated before anything is written, so an invalid address leaves the
            // endpoints untouched.
            if(bluetoothHost!=null){
                val json = JSONObject().put("transport","BLUETOOTH").put("host",bluetoothHost)
                validate(json)
                val endpoints = peer.optJSONObject("endpoints") ?: JSONObject()
                endpoints.put("BLUETOOTH",bluetoothHost)
                peer.put("endpoints",endpoints)
            }
            // Only the matching folder gets the new connection name; every other folder is written
            // back unchanged.
            SyncFolders.write(
                cfg,
                SyncFolders.list(cfg).map { folder ->
                    if (folder.id == folderId) folder.copy(connection = mode.name) else folder
                },
            )
        }
        // The diagnostic event and notification happen only after configurePeer returns, so they
        // only follow a successful update.
        SyncDiagnostics.event("transport.selected",mapOf("transport" to mode.name,"peer" to SyncDiagnostics.ref(id)))
        SyncPairing.notifyChanged()
    }

    /**
     * Closing a session closes the wire; the socket is not closed directly here.
     */
    class Session(val socket:Socket,val wire:SyncWire,val welcome:JSONObject):Closeable{ override fun close()=wire.close() }
    /**
     * The peer is copied through its JSON text so the _persistentControl flag never lands in the
     * caller's object; control sessions get a 5 s handshake limit.
     */
    internal fun openControl(c:Context,peer:JSONObject,persistent:Boolean=false)=openPeer(c,JSONObject(peer.toString()).put("_persistentControl",persistent),handshakeTimeoutMillis=5000)
    /**
     * Chooses a route with preferred, connects and handshakes; Wi-Fi may try discovered endpoints
     * and finally the internet path when allowInternetFallback is set and the account is
     * authorized.
     */
    internal fun openPeer(c:Context,peer:JSONObject,share:String="",keepAlive:Boolean=false,handshakeTimeoutMillis:Int=30_000,allowInternetFallback:Boolean=true):Session{
        SyncUnpair.requireActive(DeviceSync.store.readPeer(peer.getString("id")),peer.getString("id"))
        // The port defaults to 47839 when absent; the direct host comes from endpoints[mode], or
        // from the legacy host field only when the peer's transport equals the chosen mode.
        val mode=preferred(c,peer); val port=peer.optInt("port",47839); val direct=peer.optJSONObject("endpoints")?.optString(mode.name)?.takeIf{it.isNotBlank()}
        ?: peer.optString("host").takeIf{it.isNotBlank()&&peer.optString("transport","TAILSCALE")==mode.name}
        val routed=mode.name; val endpoint=direct?.let{SyncConnectionRoute.Endpoint(it,port)}
        // A factory, so each failure gets a new exception whose message matches the route chosen.
        fun unavailable()=IllegalStateException(if(mode!=Mode.BLUETOOTH)"Open Sync on the other device and connect both devices using ${mode.label}; then Refresh"else"Choose this phone from Android's paired Bluetooth devices")
        // Classic RFCOMM is used when a valid hardware address is known and the platform is not in
        // the listed set; every other case goes through the LE search by device id.
        if(routed=="BLUETOOTH"){
            val address=direct?.takeIf{BluetoothAdapter.checkBluetoothAddress(it)}
            // Apple devices are only reachable over Bluetooth LE.
            if(address!=null&&!setOf("ios","mac","macos","apple").contains(peer.optString("platform").lowercase()))
                return openEndpoint(peer,mode,c,share,keepAlive,handshakeTimeoutMillis,SyncConnectionRoute.Endpoint(address,port))
            // getString throws when deviceId is missing, so LE needs that field in the peer
            // record.
            val socket=connectLe(c,peer.getString("deviceId"),port,false)
            // The LE socket is closed when the handshake fails, since no Session owns it yet.
            return try{handshake(c,peer,socket,share,keepAlive,handshakeTimeoutMillis)}catch(error:Throwable){socket.close();throw error}
        }
        // The internet route does not use direct endpoints and needs no local network address.
        if(routed=="INTERNET") return openInternet(c,peer,share,keepAlive,handshakeTimeoutMillis)
        // Without a local Wi-Fi address there is nothing to try on the LAN, so this jumps straight
        // to the internet path or throws.
        if(routed=="WIFI"&&address(c,Mode.WIFI)==null){
            if(!allowInternetFallback||!SyncPush.authorized(c)) throw unavailable()
            return openInternet(c,peer,share,keepAlive,handshakeTimeoutMillis)
        }
        // tried holds every endpoint already attempted, so the discovery pass never repeats the
        // stored one; network keeps the last failure.
        val tried=LinkedHashSet<SyncConnectionRoute.Endpoint>(); var network:Exception?=null
        // Wi-Fi gets a second pass that refreshes endpoints through LAN discovery; other routes
        // get only the stored endpoint.
        for(refresh in if(routed=="WIFI")listOf(false,true)else listOf(false)){
            val candidates=if(refresh){
                val skip=tried.toSet()
                SyncLanDiscovery.start(c)
                val local=address(c,Mode.WIFI)
                val device=peer.optString("deviceId").ifBlank{null}?.let{SyncDiagnostics.ref(it)}.orEmpty()
                // Discovery waits up to 4000 ms for paired endpoints on this port, leaving out the
                // local address and those already tried.
                SyncLanDiscovery.pairedEndpoints(4_000L,device,port,local,skip)
            }else listOfNotNull(endpoint)
            for(entry in candidates){
                if(!tried.add(entry))continue
                if(refresh)DeviceSync.onPeerWait()
                // Any other exception is remembered and the next candidate is tried; cancellation
                // and compatibility errors abort the whole attempt at once.
                try{return openEndpoint(peer,mode,c,share,keepAlive,handshakeTimeoutMillis,entry)}catch(error:Exception){network=error;if(error is CancellationException||error is SyncTransferCompatibilityException)throw error}
            }
        }
        // When no candidate was tried the user-facing "unavailable" error is thrown; otherwise the
        // last connection error.
        if(routed!="WIFI"||!allowInternetFallback||!SyncPush.authorized(c)) throw network ?: unavailable()
        return openInternet(c,peer,share,keepAlive,handshakeTimeoutMillis)
    }
    /**
     * Throws IllegalStateException unless the account is authorized, and closes the relay endpoint
     * if the handshake fails.
     */
    private fun openInternet(context:Context,peer:JSONObject,share:String,keepAlive:Boolean,timeoutMillis:Int):Session{
        check(SyncPush.authorized(context)){"Sign in to your obvoTo account to use Internet Sync."}
        val stored=DeviceSync.store.readPeer(peer.getString("id"))
        // The caller's peer key must still equal the stored one, so a stale peer copy cannot open
        // an internet session.
        SyncTransferHello.requireCurrentKey(peer.getString("key"),stored.getJSONObject("peer").getString("key"))
        val endpoint=SyncP2P.open(context,stored)
        return try{ handshake(context,peer,endpoint,share,keepAlive,timeoutMillis) } catch(e:Throwable){endpoint.close();throw e}
    }
    /**
     * Connects to one concrete endpoint, handshakes, then records that endpoint as working; any
     * failure closes both the session and the socket.
     */
    private fun openEndpoint(peer:JSONObject,mode:Mode,c:Context,share:String,keepAlive:Boolean,timeout:Int,endpoint:SyncConnectionRoute.Endpoint):Session{
        val routed=JSONObject(peer.toString()).put("host",endpoint.host).put("transport",mode.name)
        // The peer copy carries this endpoint's host and the route name, so connect validates the
        // exact target; the port goes through SyncProfilePorts.remote and the connect limit is
        // 5000 ms.
        val socket=connect(c,routed,SyncProfilePorts.remote(endpoint.port),5000); var result:Session?=null
        try{ result=handshake(c,peer,socket,share,keepAlive,timeout)
            // A Bluetooth endpoint is recorded as the Bluetooth address; any other is stored under
            // the mode name together with the unmapped endpoint port.
            learn(peer.getString("id"),peer.getString("key"),if(mode==Mode.BLUETOOTH)null else JSONObject().put(mode.name,endpoint.host).put("port",endpoint.port),if(mode==Mode.BLUETOOTH)endpoint.host else null); return result!!
        }catch(e:Throwable){try{result?.close()}catch(ignored:Throwable){}; try{socket.close()}catch(ignored:Throwable){}; throw e} }
    /**
     * Opens an LE L2CAP channel to the best advertised endpoint of the given device; pairing
     * chooses which service a multiplexed endpoint serves.
     */
    internal fun connectLe(c:Context,deviceId:String,port:Int,pairing:Boolean):Socket {
        // L2CAP channels need API level 29, so older devices fail here with IllegalStateException.
        check(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){"Bluetooth LE Sync requires Android 10 or newer"}
        require(deviceId.isNotBlank())
        val best = SyncBluetoothLePeer.discover(adapter(c), SyncDiagnostics.ref(deviceId), port)
        val socket = best.device.createL2capChannel(best.endpoint.psm)
        // connect() has no timeout of its own; closing the socket after 30 s makes a hung connect
        // throw.
        val watchdog = deadlines.schedule(Runnable { runCatching { socket.close() } }, 30, TimeUnit.SECONDS)
        try {
            socket.connect()
            // A multiplexed endpoint reads one leading byte: 2 for pairing, 1 for sync.
            if (best.endpoint.multiplexed) socket.outputStream.write(if (pairing) 2 else 1)
            return BluetoothStream(socket)
        } catch (error: Exception) {
            socket.close(); throw error
        } finally { watchdog.cancel(false) }
    }

    /**
     * Wraps a BluetoothSocket as a java.net.Socket so handshake and SyncWire can treat it like
     * TCP; members not overridden here keep the behaviour of an unconnected Socket.
     */
    private class BluetoothStream(private val bluetooth: BluetoothSocket) : Socket() {
        /**
         * The per-call deadline in milliseconds; 0 turns the watchdog off.
         */
        @Volatile private var socketTimeout = 30_000
        /**
         * Set before the Bluetooth socket is closed, so isClosed reports true as soon as close
         * begins.
         */
        @Volatile private var closed = false

        private val input = object : InputStream() {
            override fun read() = timed { bluetooth.inputStream.read() }
            override fun read(b: ByteArray, off: Int, len: Int) = timed { bluetooth.inputStream.read(b, off, len) }
        }
        private val output = object : OutputStream() {
            override fun write(value: Int) = timed { bluetooth.outputStream.write(value) }
            override fun write(value: ByteArray, off: Int, len: Int) = timed { bluetooth.outputStream.write(value, off, len) }
            override fun flush() = timed { bluetooth.outputStream.flush() }
        }

        /**
         * Each read, write or flush gets its own watchdog that closes the whole stream when the
         * limit passes; e.g. with setSoTimeout(5000), a read blocked for over 5 s ends the
         * connection and fails with an IOException, not a SocketTimeoutException.
         */
        private fun <T> timed(work: () -> T): T {
            val limit = socketTimeout
            // The limit is read once per call, so changing it affects only later calls.
            val watchdog = if (limit > 0) deadlines.schedule(Runnable { runCatching { close() } }, limit.toLong(), TimeUnit.MILLISECONDS) else null
            try { return work() } finally { watchdog?.cancel(false) }
        }

        val remote: String get() = bluetooth.remoteDevice.address
        /**
         * Negative values are rejected with IllegalArgumentException; 0 means no deadline.
         */
        override fun setSoTimeout(timeout: Int) { require(timeout>=0); socketTimeout = timeout }
        override fun getSoTimeout() = socketTimeout
        override fun isClosed() = closed
        override fun close() { closed = true; bluetooth.close() }
        override fun getInputStream(): InputStream = input
        override fun getOutputStream(): OutputStream = output
    }

    /**
     * Two stages are logged separately: "challenge" when building the wire with the decoded key
     * fails, and "welcome" when the hello exchange fails.
     */
    private fun handshake(c:Context,peer:JSONObject,socket:Socket,share:String,keepAlive:Boolean,timeoutMillis:Int):Session{
        val started=SystemClock.elapsedRealtime()
        // The wire is bound to the peer id only after construction succeeds.
        val wire=runCatching{SyncWire(socket,SyncStore.decode(peer.getString("key")),false,timeoutMillis)}
            .onFailure{SyncDiagnostics.event("peer.handshake_failed",mapOf("stage" to "challenge","peer" to SyncDiagnostics.ref(peer.getString("id")),"elapsedMs" to (SystemClock.elapsedRealtime()-started)),it)}
            .getOrThrow().also{it.bindPeer(peer.getString("id"))}
        return runCatching{
            val peerId = peer.getString("id")
            val current = DeviceSync.store.readPeer(peerId)
            // The epoch comes from the folder whose remoteId equals share; no epochs map or no
            // such folder gives "".
            val requestEpoch = current.optJSONObject("folderCloudEpochs")
                ?.let { epochs ->
                    SyncFolders.list(current)
                        .firstOrNull { it.remoteId == share }
                        ?.let { epochs.optString(it.id) }
                } ?: ""
            // _localRoot and _persistentControl are read from the caller's copy of the peer, not
            // from the stored record.
            val hello = SyncTransferHello(peerId,share,SyncPush.deviceId(c),peer.optString("_localRoot"),requestEpoch,true,keepAlive,peer.optBoolean("_persistentControl"))
            val requestKey = peer.getString("key")
            // The stored pairedHost key must equal the key used for the request, so a re-paired
            // peer rejects the old copy before anything is sent.
            SyncTransferHello.requireCurrentKey(requestKey,current.getJSONObject("pairedHost").getString("key"))
            // In the map sum, hello.fields() comes last, so its keys override the fixed fields on
            // any clash.
            wire.send(JSONObject(mapOf("diagnosticId" to wire.traceId,"folderCloudVersion" to 1,"platform" to "android",
                "devApp" to false,"secureFolder" to SyncProfileIdentity.secureFolder(),"workProfile" to SyncProfileIdentity.workProfile(c),
                "syncCategoryVersion" to 2,
                "syncCategories" to SyncCategories.flags(current),
                "endpoints" to endpoints(c))+hello.fields()).toString().toByteArray())
            val welcome=JSONObject(String(wire.receive()))
            // The welcome's ok flag and rejection text are checked by requireAccepted, which fails
            // the handshake when the peer refused.
            SyncTransferWelcome.requireAccepted(welcome.optBoolean("ok"),welcome.optString("welcomeRejection"))
            SyncFolderCloud.learn(peerId,requestKey,welcome.optInt("folderCloudVersion"),welcome.optString("deviceId"))
            // Optional welcome fields are passed only when present, so a missing field never
            // overwrites stored metadata; keep-alive starts only when both sides asked for it.
            learn(peerId,requestKey,welcome.optJSONObject("endpoints"),remoteBluetooth(socket),welcome.optString("platform").takeIf{welcome.has("platform")},
                welcome.optBoolean("secureFolder").takeIf{welcome.has("secureFolder")},welcome.optBoolean("workProfile").takeIf{welcome.has("workProfile")},
                welcome.optBoolean("devApp").takeIf{welcome.has("devApp")}); if(keepAlive&&welcome.optBoolean("keepAlive"))wire.enableKeepAlive()
            SyncDiagnostics.event("connection.handshake_ready",mapOf("trace" to wire.traceId,"peer" to SyncDiagnostics.ref(peer.getString("id")),
                "persistentControl" to peer.optBoolean("_persistentControl"),"keepAlive" to keepAlive,
                "elapsedMs" to (SystemClock.elapsedRealtime()-started))+SyncConnectionDebug.fields())
            // A failure here closes the wire and rethrows the original error.
            Session(socket,wire,welcome)
        }.getOrElse{error -> SyncDiagnostics.event("peer.handshake_failed",mapOf("stage" to "welcome","peer" to SyncDiagnostics.ref(peer.getString("id")),"elapsedMs" to (SystemClock.elapsedRealtime()-started)),error); wire.close();throw error}
    }
    /**
     * Returns the first network that has Wi-Fi transport and is not a VPN, or null.
     */
    private fun wifi(c:ConnectivityManager) = c.allNetworks.firstOrNull{val n=c.getNetworkCapabilities(it)
        n?.run{hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!hasTransport(NetworkCapabilities.TRANSPORT_VPN)}==true }
    /**
     * Also true when an address is found on a wireless interface without a matching Wi-Fi network.
     */
    internal fun wifiConnected(c:Context)=wifi(c.getSystemService(ConnectivityManager::class.java))!=null||address(c,Mode.WIFI)!=null
    /**
     * Any exception during the lookup makes the result null, so callers see "not connected" rather
     * than an error.
     */
    fun address(c:Context,mode:Mode=mode(c)):String?=runCatching{
        when{
            mode !in availableModes -> null
            // INTERNET and BLUETOOTH return fixed strings rather than IP addresses, and only when
            // the account is authorized with an active network, or when the adapter is enabled.
            mode==Mode.INTERNET -> if(SyncPush.authorized(c)&&c.getSystemService(ConnectivityManager::class.java).activeNetwork!=null)"peer" else null
            mode==Mode.BLUETOOTH -> if(adapter(c).isEnabled)"bluetooth" else null
            // The Wi-Fi system property wins only when it parses as an IPv4 address valid for this
            // mode; otherwise the result is null with no fallback.
            mode==Mode.WIFI&&System.getProperty("obvoto.sync.wifi")!=null -> System.getProperty("obvoto.sync.wifi")?.takeIf{SyncNetworkEndpoint.ipv4(it,mode.name)!=null}
            else -> {
                val cm=c.getSystemService(ConnectivityManager::class.java)
                // Wi-Fi takes non-VPN Wi-Fi networks and the other mode takes VPN networks; the
                // first address that validIp accepts wins.
                cm.allNetworks.asSequence().filter{cm.getNetworkCapabilities(it)?.run{if(mode==Mode.WIFI)hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!hasTransport(NetworkCapabilities.TRANSPORT_VPN)else hasTransport(NetworkCapabilities.TRANSPORT_VPN)}==true}
                    .flatMap{cm.getLinkProperties(it)?.linkAddresses.orEmpty().asSequence()}.map{it.address}.firstOrNull{validIp(it,mode)}?.hostAddress
                    ?: if(mode==Mode.WIFI)NetworkInterface.getNetworkInterfaces().toList().asSequence().filter{it.isUp&&!it.isLoopback&&(it.name.startsWith("wlan")||it.name.startsWith("ap")||it.name.startsWith("swlan"))}
                    .flatMap{it.inetAddresses.toList().asSequence()}.firstOrNull{validIp(it,mode)}?.hostAddress else null
            }
        } }.getOrNull()
    internal fun validIp(address:InetAddress,mode:Mode)=SyncNetworkEndpoint.allows(address.address,mode.name)
    /**
     * The host must be IPv4 on an allowed network, checked before any same-machine mapping, so
     * only the private form is validated.
     */
    internal fun resolve(host:String,mode:Mode):InetAddress=InetAddress.getByAddress(requireNotNull(SyncNetworkEndpoint.ipv4(host,mode.name)){"Use an IPv4 address on the selected private network"}).let{private->sameMachine(host)?.let(InetAddress::getByName)?:private}
    /**
     * The setting obvoto.sync.hosts ("10.0.2.1=127.0.0.1,...") names the loopback address that
     * stands for a private one, and obvoto.sync.wifi this copy's Wi-Fi address: so two copies of
     * the app on one machine reach each other. Unset on a device, where nothing changes.
     */
    private fun sameMachine(host:String)=System.getProperty("obvoto.sync.hosts")?.split(',')?.firstOrNull{it.substringBefore('=')==host}?.substringAfter('=')
    /**
     * mode(peer) throws on an unknown transport before any check runs.
     */
    fun validate(peer:JSONObject,invitation:Boolean=false){
        val host=peer.getString("host"); val m=mode(peer)
        // An internet endpoint is checked as an advertised host and never resolved.
        if(m==Mode.INTERNET){require(SyncNetworkEndpoint.advertisedHost(host,m.name)){"Invalid internet endpoint"};return}
        if(m==Mode.BLUETOOTH)
            // The literal "bluetooth" passes only for invitations; otherwise a real hardware
            // address is required. All remaining modes are checked by resolve, which throws on bad
            // input.
            require((invitation&&host=="bluetooth")||BluetoothAdapter.checkBluetoothAddress(host)){"Choose the sender from paired Bluetooth devices"}
        else{ resolve(host,m) }
    }
    /**
     * Throws IllegalStateException when the device has no Bluetooth adapter.
     */
    private fun adapter(c:Context):BluetoothAdapter=checkNotNull(c.getSystemService(BluetoothManager::class.java)?.adapter){"Bluetooth is unavailable on this device"}
    /**
     * Pairs are (name, address), sorted by display name; unnamed devices share the same fallback
     * name.
     */
    fun bonded(c:Context):List<Pair<String,String>> =adapter(c).bondedDevices.map{(it.name ?: "Bluetooth device")to it.address}.sortedBy{it.first}
    /**
     * A name-based UUID lets both sides derive the same service UUID from the port; port 47839
     * hashes the name "app.obvoto.sync.v1.47839".
     */
    private fun uuid(port:Int)=UUID.nameUUIDFromBytes("app.obvoto.sync.v1.$port".toByteArray())
    /**
     * Validates the peer, then connects over RFCOMM or TCP; the caller owns the returned socket.
     */
    internal fun connect(c:Context,peer:JSONObject,port:Int,timeout:Int):Socket {
        validate(peer); val mode=mode(peer); check(mode in availableModes){"Unsupported Sync connection"}
        SyncDiagnostics.event("transport.connect",mapOf("transport" to mode.name,"endpoint" to "${peer.optString("host")}:$port"))
        if(mode==Mode.BLUETOOTH){
            var last:Throwable?=null
            // Up to three attempts; only IOExceptions are retried, anything else is rethrown at
            // once.
            repeat(3){attempt->
                DeviceSync.guard()
                // Back-off is 400 ms before the second attempt and 800 ms before the third, with
                // DeviceSync.guard checked before and after each wait.
                if(attempt>0){Thread.sleep(400L*attempt);DeviceSync.guard()}
                val socket=adapter(c).getRemoteDevice(peer.getString("host")).createRfcommSocketToServiceRecord(uuid(port))
                // The connect deadline is never below 15 s, whatever timeout was given.
                val watchdog=deadlines.schedule(Runnable{runCatching{socket.close()}},maxOf(timeout,15_000).toLong(),TimeUnit.MILLISECONDS)
                try{socket.connect();return BluetoothStream(socket)} catch(error:Throwable){last=error;runCatching{socket.close()};if(error is IOException){SyncDiagnostics.event("transport.bluetooth_connect_retry",mapOf("attempt" to(attempt+1)))}else throw error} finally{watchdog.cancel(false)}
            }
            throw checkNotNull(last)
        }
        var socket=Socket()
        try{
            // Binding the socket to the Wi-Fi network keeps the connection off the VPN or mobile
            // route; if binding fails, a new unbound socket is used and the default route applies.
            if(mode==Mode.WIFI)try{wifi(c.getSystemService(ConnectivityManager::class.java))?.bindSocket(socket)}catch(error:IOException){SyncDiagnostics.event("transport.wifi_default_route",mapOf("cause" to error.javaClass.simpleName));socket.close();socket=Socket()}
            // resolve maps the host through the same-machine table when it is configured.
            socket.connect(InetSocketAddress(resolve(peer.getString("host"),mode),port),timeout); return socket
        }catch(error:Throwable){socket.close();throw error}
    }
    /**
     * The shown implementations wait about a second in accept and throw SocketTimeoutException
     * when nothing arrived.
     */
    interface Listener:Closeable{@Throws(IOException::class) fun accept():Socket;fun isClosed():Boolean}
    /**
     * Merges one listener per binding: each runs on its own daemon thread in collect and feeds a
     * shared queue, while accept drains that queue and triggers refreshes.
     */
    private class LocalListeners(private val context: Context, private val port: Int) : Listener {
        private val bindings = LinkedHashMap<SyncListenerBindings.Binding, Listener>()
        /**
         * Holds at most 8 accepted sockets; collect closes any that do not fit.
         */
        private val queue = ArrayBlockingQueue<Socket>(8)
        @Volatile private var closed = false
        /**
         * The earliest elapsed-realtime moment for the next refresh, spacing rebinding at least 3
         * s apart.
         */
        private var refreshAt = 0L

        /**
         * refresh runs under this object's lock, so new collect threads wait for the lock until
         * init finishes.
         */
        init {
            synchronized(this) {
                refresh()
                if (bindings.isEmpty()) {
                    SyncDiagnostics.event("listener.no_local_binding")
                }
            }
        }

        override fun isClosed() = closed

        @Synchronized private fun refresh() {
            val now = SystemClock.elapsedRealtime()
            // Refresh calls inside the 3 s window, or after close, do nothing.
            if (isClosed() || now < refreshAt) return
            refreshAt = now + 3_000
            // A Bluetooth listener is wanted only when the device default is Bluetooth and the
            // adapter is enabled.
            val areBluetoothPeersConnected = SyncTransport.mode(context) == Mode.BLUETOOTH &&
                SyncTransport.address(context, Mode.BLUETOOTH) != null
            // changes compares current bindings with what the current addresses call for and
            // returns the bindings to retire and to open.
            val change = SyncListenerBindings.changes(
                bindings.keys,
                listOf(port),
                areBluetoothPeersConnected,
            ) { transport -> SyncTransport.address(context, Mode.valueOf(transport)) }
            // Closing a retired listener makes its collect thread leave its loop; that thread's
            // cleanup then finds the entry gone and leaves the map alone.
            for (binding in change.retire) {
                bindings.remove(binding)?.let { connection -> runCatching { connection.close() } }
                SyncDiagnostics.event("transport.listener_retired", mapOf("transport" to binding.transport))
            }
            for (binding in change.open) {
                // A failed bind is logged and skipped; the next refresh tries it again.
                val connection = try {
                    SyncTransport.listen(context, binding.port, Mode.valueOf(binding.transport), binding.host)
                } catch (error: IOException) {
                    SyncDiagnostics.event(
                        "transport.listener_unavailable",
                        mapOf("transport" to binding.transport),
                        error,
                    )
                    continue
                }
                bindings[binding] = connection
                SyncDiagnostics.event("transport.listener_bound", mapOf("transport" to binding.transport))
                Thread({ collect(binding, connection) }, "sync-transport-listener").apply {
                    isDaemon = true
                    start()
                }
            }
            // The Wi-Fi advertisement is rebuilt from the bindings that are open now.
            updateAdvertisement()
        }

        private fun updateAdvertisement() {
            SyncLanDiscovery.updateAdvertisement(
                context,
                SyncListenerBindings.wifiAdvertisement(bindings.keys, DeviceSync.PORT),
            )
        }

        /**
         * Moves connections from one listener into the shared queue until that listener closes or
         * fails.
         */
        private fun collect(binding: SyncListenerBindings.Binding, connection: Listener) {
            try {
                while (!connection.isClosed()) {
                    val accepted = try {
                        connection.accept()
                    } catch (timeout: SocketTimeoutException) {
                        continue
                    }
                    // A socket is queued only while this listener is still the current one for its
                    // binding, so retired or replaced listeners cannot add connections.
                    val queued = synchronized(this) {
                        bindings[binding] === connection && queue.offer(accepted)
                    }
                    // Sockets that are not queued, because the listener was replaced or the queue
                    // is full, are closed at once.
                    if (!queued) accepted.close()
                }
            } catch (error: IOException) {
                // The listener failed; it is retired below.
            } finally {
                // Whatever ended the loop, the listener is closed and removed only if the map
                // still points to this same instance.
                runCatching { connection.close() }
                synchronized(this) {
                    if (bindings[binding] === connection) {
                        bindings.remove(binding)
                        updateAdvertisement()
                    }
                }
            }
        }

        /**
         * refresh runs on the caller's thread, so a loop calling accept is what keeps the bindings
         * current.
         */
        override fun accept(): Socket {
            refresh()
            // An empty queue after 1000 ms becomes a SocketTimeoutException.
            return queue.poll(1_000L, TimeUnit.MILLISECONDS) ?: throw SocketTimeoutException()
        }

        /**
         * Closing every listener ends the collect threads; sockets still waiting in the queue are
         * closed, not handed out.
         */
        @Synchronized override fun close() {
            closed = true
            bindings.values.forEach { runCatching { it.close() } }
            bindings.clear()
            updateAdvertisement()
            while (true) {
                val pending = queue.poll() ?: break
                runCatching { pending.close() }
            }
        }
    }

    /**
     * The per-binding listeners are opened at construction and then refreshed through accept.
     */
    internal fun listenAll(c:Context,port:Int):Listener=LocalListeners(c,port)

    /**
     * Opens one listener for one mode; Bluetooth combines an RFCOMM server with an optional LE
     * listener, and other modes bind a TCP server to the given or current address.
     */
    internal fun listen(c:Context,port:Int,mode:Mode=mode(c),bindingAddress:String?=null):Listener{
        check(mode in availableModes){"Unsupported Sync connection"}
        if(mode==Mode.BLUETOOTH){
            // LE clients wait in this queue of 4; accepting becomes false on close.
            val queue=ArrayBlockingQueue<Socket>(4);val accepting=AtomicBoolean(true)
            val socket=adapter(c).listenUsingRfcommWithServiceRecord("obvoTo Sync",uuid(port))
            // The LE listener needs API level 29 and any failure to start it is ignored; a client
            // arriving after close, or when the queue is full, is closed rather than queued.
            val le=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)runCatching{SyncBluetoothLeListener(adapter(c),SyncDiagnostics.ref(SyncPush.deviceId(c)),port){client->synchronized(queue){if(!accepting.get()||!queue.offer(BluetoothStream(client)))client.close()}}}.getOrNull() else null
            return object:Listener{
                /**
                 * LE clients are checked only between RFCOMM waits, so one may wait up to about a
                 * second.
                 */
                override fun accept():Socket{
                    queue.poll()?.let{return it}
                    // A timed RFCOMM accept reports an expired wait as a plain IOException.
                    val client=try{socket.accept(1_000)}catch(error:IOException){if(!accepting.get())throw error;throw SocketTimeoutException()}
                    return BluetoothStream(client)
                }
                /**
                 * Closed means only that close was called, not that the RFCOMM socket failed.
                 */
                override fun isClosed()=!accepting.get()
                /**
                 * accepting is cleared under the queue lock, so the LE callback cannot queue a
                 * client after this point.
                 */
                override fun close(){
                    synchronized(queue){accepting.set(false)}
                    runCatching{socket.close()}
                    le?.close()
                    while(true){val pending=queue.poll()?:break;runCatching{pending.close()}}
                }
            }
        }
        // An explicit binding address wins, then the mode's current address; with neither, an
        // IllegalStateException asks to connect first.
        val host=bindingAddress ?: address(c,mode) ?: error("Connect ${mode.label} first")
        // The backlog is 4, and the 1 s timeout makes accept throw SocketTimeoutException, which
        // collect treats as idle; the server is closed if setup fails.
        val server=ServerSocket().apply{try{reuseAddress=true; bind(InetSocketAddress(resolve(host,mode),port),4); soTimeout=1_000}catch(error:Throwable){runCatching{close()};throw error}}
        return object:Listener{
            override fun accept():Socket=server.accept()
            override fun isClosed()=server.isClosed
            override fun close()=server.close()
        }
    }
    /**
     * Gives the remote hardware address for Bluetooth streams and null for TCP sockets; handshake
     * passes it to learn.
     */
    internal fun remoteBluetooth(socket:Socket)=(socket as? BluetoothStream)?.remote
}
