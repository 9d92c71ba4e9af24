// Stand-in for the Pro verification and Pro account servers (billing services are not rebuilt):
// a small HTTP server on loopback that answers every question with "unpaid". The setting
// obvoto.pro.server (a system property) points the app's requests at it. Verification reports the
// FREE status, the account server offers no Google sign-in and no seat, and it refuses every
// redeem, code and purchase registration. Nothing in it can answer "paid".
package billing.example

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ProServerStandIn(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 16, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /** The origin to give the setting obvoto.pro.server. */
    val origin: String get() = "http://127.0.0.1:$port"
    /** Paths asked, in order (e.g. "POST /pro/redeem"). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true, name = "pro-server-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val request = line(input).split(' ')
        var length = 0
        while (true) {
            val header = line(input)
            if (header.isEmpty()) break
            if (header.startsWith("content-length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        val body = String(input.readNBytes(length), Charsets.UTF_8)
        val method = request.getOrElse(0) { "" }
        val path = request.getOrElse(1) { "" }.substringBefore('?')
        requests += "$method $path"
        val (status, answer) = answer(path, body)
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        socket.getOutputStream().apply {
            write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Refused"}\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
            write(bytes)
            flush()
        }
    }

    private fun answer(path: String, body: String): Pair<Int, JSONObject> {
        val now = System.currentTimeMillis()
        fun refused(message: String) = 403 to JSONObject().put("message", message).put("detail", message)
        return when (path) {
            "/verify" -> {
                JSONObject(body).getString("purchaseToken")
                200 to JSONObject().put("packageName", "com.obvoto.app").put("productId", "obvoto_pro")
                    .put("status", "FREE").put("expiresAtMs", now).put("serverNowMs", now)
            }
            "/pro/config" -> 200 to JSONObject().put("googleClientId", "")
            "/pro/entitlement" -> 200 to JSONObject().put("status", "FREE").put("expiresAtMs", now)
                .put("serverNowMs", now).put("licenseIds", JSONArray()).put("lease", "").put("signature", "").put("keyId", "")
            "/pro/challenge", "/pro/sign-in" -> refused("Sign-in is not available on this server.")
            "/pro/redeem" -> refused("This code is not valid.")
            "/pro/codes" -> refused("No Pro seat is linked to this account.")
            "/pro/purchase" -> refused("This purchase could not be verified.")
            else -> 404 to JSONObject().put("message", "Not found")
        }
    }

    override fun close() = server.close()

    companion object {
        /** One line of an HTTP request head, without its line break (the sync server stand-in reads requests so too). */
        internal fun line(input: InputStream): String {
            val out = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0 || c == '\n'.code) break
                if (c != '\r'.code) out.append(c.toChar())
            }
            return out.toString()
        }
    }
}
