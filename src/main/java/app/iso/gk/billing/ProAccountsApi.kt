/*
 * Sends one JSON request to the pro account server on the IO dispatcher and returns the parsed
 * reply; any status outside 200..299 is thrown as an IllegalStateException carrying a user-facing
 * message.
 */
package app.iso.gk.billing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

private suspend fun proAccountsApi(path: String, auth: Boolean, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
    val url = URL(proServer("https://billing.example/pro$path"))
    val conn = url.openConnection() as HttpURLConnection
    try {
        // Redirects are not followed, so a 3xx status lands in the error branch below.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 15000
        conn.readTimeout = 25000
        if (auth) {
            val token = ProAccounts.account
                ?.optString("accessToken")
                .orEmpty()
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        // A body makes this a POST; without one the connection keeps its default GET.
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        // Read one byte past the limit so an oversized response can be detected.
        val raw = stream?.use { it.proReadBounded(32769) } ?: ByteArray(0)
        // For example, 32769 bytes read means the reply exceeded 32768 and is rejected before
        // parsing.
        if (raw.size > 32768) error("Account response too large")
        // An empty or unparseable body becomes an empty object, so errors fall back to the generic
        // message.
        val json = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }
            .getOrElse { JSONObject() }
        if (status !in 200..299) {
            // The server's detail text is used only when it is 1 to 240 characters long.
            val msg = when (status) {
                401 -> "Please sign in to your licensed account again."
                404, 503 -> "Pro account linking is not available on the server yet. Please try again later."
                else -> json.optString("detail").takeIf { it.length in 1..240 }
                    ?: "Account verification could not finish. Please try again."
            }
            error(msg)
        }
        json
    } finally {
        conn.disconnect()
    }
}

/** Reads at most limit bytes of the stream. */
private fun InputStream.proReadBounded(limit: Int): ByteArray = readNBytes(limit)
