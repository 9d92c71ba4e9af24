// Stand-in for the obvoTo sync server (it can't be had): a small HTTP server on loopback serving the
// routes the app calls under /sync. It keeps the pairs the copies register, queues their run
// requests, passes WebRTC signals from one copy to the other and streams events (/events) to each
// listening copy. A bearer token names the copy that holds it. Device registration (/devices) needs a
// verified purchase or linked account, which no stand-in can confirm, so it is refused. It runs no
// TURN relay. The setting obvoto.sync.server (a system property) points the app's requests at it.
package sync.example

import billing.example.ProServerStandIn.Companion.line
import java.io.BufferedInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class SyncServerStandIn(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 32, InetAddress.getLoopbackAddress())
    /** The origin to give the setting obvoto.sync.server. */
    val origin: String get() = "http://127.0.0.1:${server.localPort}"
    /** Requests served, in order (e.g. "POST /signals"), ids of pairs, requests and signals left out. */
    val served: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private class Member(val role: String, val proof: String)
    private class Stream(val token: String, val out: OutputStream)
    private val pairs = HashMap<String, MutableMap<String, Member>>()
    private val requests = LinkedHashMap<String, JSONObject>()
    private val signals = LinkedHashMap<String, JSONObject>()
    private val streams = CopyOnWriteArrayList<Stream>()

    init {
        thread(isDaemon = true, name = "sync-server-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(socket) } }
            }
        }
        // Keeps each events stream inside the app's 65 s read timeout.
        thread(isDaemon = true, name = "sync-server-keepalive") {
            while (!server.isClosed) { Thread.sleep(20_000); streams.forEach { send(it, "") } }
        }
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val request = line(input).split(' ')
        var length = 0
        var token = ""
        while (true) {
            val header = line(input)
            if (header.isEmpty()) break
            if (header.startsWith("content-length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
            if (header.startsWith("authorization:", ignoreCase = true)) token = header.substringAfter(':').trim().removePrefix("Bearer ").trim()
        }
        val body = String(input.readNBytes(length), Charsets.UTF_8).ifBlank { "{}" }
        val method = request.getOrElse(0) { "" }
        val path = request.getOrElse(1) { "" }.substringBefore('?').removePrefix("/sync")
        served += "$method " + path.split('/').joinToString("/") { if (it.length >= 32) "{id}" else it }
        if (path == "/events" && token.isNotBlank()) return events(socket, token)
        val (status, answer) = socket.use {
            runCatching { synchronized(this) { answer(method, path, token, JSONObject(body)) } }
                .getOrElse { 400 to JSONObject().put("detail", it.message ?: "Bad request") }
                .also { (status, answer) -> respond(socket, status, answer.toString()) }
        }
        if (status == 200 && method == "POST") notify(path, token, answer)
    }

    private fun respond(socket: Socket, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        socket.getOutputStream().apply {
            write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Refused"}\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
            write(bytes)
            flush()
        }
    }

    /** The pair [id] as [token] may use it: registered by it. */
    private fun member(id: String, token: String): Member? = pairs[id]?.get(token)

    private fun answer(method: String, path: String, token: String, body: JSONObject): Pair<Int, JSONObject> {
        fun refused(detail: String) = 403 to JSONObject().put("detail", detail)
        if (path == "/devices") return refused("No verified purchase or linked account")
        if (token.isBlank()) return 401 to JSONObject().put("detail", "Sign in")
        val parts = path.trim('/').split('/')
        val ok = JSONObject()
        return when {
            path == "/pairs" && method == "POST" -> {
                val id = body.getString("pairId")
                val members = pairs.getOrPut(id) { LinkedHashMap() }
                // Both copies of a pair derive the same proof from their shared secret.
                if (members.any { (other, m) -> other != token && m.proof != body.getString("proof") }) return refused("Pair proof differs")
                members[token] = Member(body.getString("role"), body.getString("proof"))
                200 to ok
            }
            parts[0] == "pairs" && parts.size == 2 && method == "DELETE" -> { pairs[parts[1]]?.remove(token); 200 to ok }
            parts[0] == "pairs" && parts.size == 3 -> {
                member(parts[1], token) ?: return refused("Unknown pair")
                if (parts[2] == "turn") 404 to JSONObject().put("detail", "No relay") else 200 to ok
            }
            path == "/requests" && method == "POST" -> {
                member(body.getString("pairId"), token) ?: return refused("Unknown pair")
                val id = body.getString("id")
                requests[id] = JSONObject(body.toString()).put("from", token).put("status", "queued")
                200 to JSONObject().put("id", id)
            }
            path == "/requests" -> 200 to JSONObject().put("requests", JSONArray().apply {
                requests.values.filter { it.getString("from") != token && it.getString("status") in setOf("queued", "running") }.forEach { row ->
                    val mine = member(row.getString("pairId"), token) ?: return@forEach
                    put(JSONObject().put("id", row.getString("id")).put("pairId", row.getString("pairId")).put("role", mine.role)
                        .put("runner", row.optString("runner")).put("payload", row.getString("payload")).put("status", row.getString("status")))
                }
            })
            parts[0] == "requests" && parts.size == 3 && parts[2] == "state" -> {
                val row = requests[parts[1]]?.takeIf { member(it.getString("pairId"), token) != null } ?: return 404 to JSONObject()
                row.put("status", body.getString("status"))
                200 to ok
            }
            path == "/signals" && method == "POST" -> {
                member(body.getString("pairId"), token) ?: return refused("Unknown pair")
                signals[body.getString("id")] = JSONObject(body.toString()).put("from", token)
                200 to ok
            }
            path == "/signals" -> 200 to JSONObject().put("signals", JSONArray().apply {
                signals.values.filter { it.getString("from") != token && !it.has("answer") && member(it.getString("pairId"), token) != null }
                    .forEach { put(JSONObject().put("id", it.getString("id")).put("pairId", it.getString("pairId")).put("offer", it.getString("offer"))) }
            })
            parts[0] == "signals" && parts.size == 2 -> {
                val signal = signals[parts[1]]?.takeIf { member(it.getString("pairId"), token) != null } ?: return 404 to JSONObject()
                if (method == "DELETE") { signals.remove(parts[1]); 200 to ok }
                else 200 to JSONObject().put("answer", signal.opt("answer") ?: JSONObject.NULL)
            }
            parts[0] == "signals" && parts.size == 3 && parts[2] == "answer" -> {
                val signal = signals[parts[1]]?.takeIf { it.getString("from") != token && member(it.getString("pairId"), token) != null } ?: return 404 to JSONObject()
                signal.put("answer", body.getString("answer"))
                200 to ok
            }
            else -> 404 to JSONObject().put("detail", "Not found")
        }
    }

    /** Tells the other copies of the pair a POST concerns that something waits for them. */
    private fun notify(path: String, token: String, answer: JSONObject) {
        val parts = path.trim('/').split('/')
        val pair = synchronized(this) {
            when {
                parts[0] == "pairs" && parts.getOrNull(2) == "changed" -> parts[1]
                path == "/requests" -> requests[answer.getString("id")]?.getString("pairId")
                path == "/signals" -> signals.values.lastOrNull { it.getString("from") == token }?.getString("pairId")
                else -> null
            }?.let { id -> pairs[id]?.keys?.filter { it != token } }
        } ?: return
        val type = if (parts.getOrNull(2) == "changed") "control" else parts[0].removeSuffix("s")
        val event = JSONObject().put("event", "message").put("message", JSONObject().put("type", type).toString()).toString()
        streams.filter { it.token in pair }.forEach { send(it, event) }
    }

    private fun events(socket: Socket, token: String) {
        val out = socket.getOutputStream()
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/x-ndjson\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
        val stream = Stream(token, out)
        streams += stream
        send(stream, JSONObject().put("event", "presence-snapshot").put("devices", JSONArray()).toString())
        // The stream lasts until the app disconnects.
        runCatching { while (socket.getInputStream().read() >= 0) Unit }
        streams -= stream
        runCatching { socket.close() }
    }

    private fun send(stream: Stream, line: String) {
        runCatching { synchronized(stream) { stream.out.write("$line\n".toByteArray(Charsets.UTF_8)); stream.out.flush() } }
            .onFailure { streams -= stream }
    }

    override fun close() { runCatching { server.close() } }
}
