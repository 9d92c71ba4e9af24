/*
 * Posts a purchase token as JSON to the address from proServer and turns the reply into a
 * ProGrant. verify runs on the IO dispatcher, requires a 200 status, reads a size-capped body,
 * checks the package and product fields, and passes status, expiry, server time and the device's
 * elapsed realtime to verifiedGrant.
 */
package app.iso.gk.billing

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class ProVerification {
    suspend fun verify(token: String): ProGrant = withContext(Dispatchers.IO) {
        if (!configured) error("Purchase verification is not configured yet.")
        val connection = URL(proServer("https://billing.example/verify")).openConnection() as HttpURLConnection
        try {
            connection.apply {
                // With redirects not followed, a 3xx reply fails the status check below instead of
                // being fetched from another location.
                instanceFollowRedirects = false
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(JSONObject().put("purchaseToken", token).toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Google purchase verification is temporarily unavailable. Try Restore purchases.")
            // Filling this buffer exactly counts as too large, so the longest accepted body is
            // 16,383 chars.
            val buffer = CharArray(16_384)
            var count = 0
            connection.inputStream.bufferedReader().use { reader ->
                // Read at most buffer.size chars; a full buffer counts as an oversized response
                while (count < buffer.size) {
                    val read = reader.read(buffer, count, buffer.size - count)
                    if (read < 0) break
                    count += read
                }
                if (count == buffer.size) error("Verification response too large")
            }
            val answer = JSONObject(String(buffer, 0, count))
            if (answer.getString("packageName") != "com.obvoto.app" || answer.getString("productId") != "obvoto_pro") error("Check failed.")
            // A missing field or an unknown status name throws, so a malformed reply ends in an
            // exception rather than a grant.
            verifiedGrant(ProStatus.valueOf(answer.getString("status")), answer.getLong("expiresAtMs"), answer.getLong("serverNowMs"), SystemClock.elapsedRealtime())
        } finally {
            // Runs after success and after every thrown error.
            connection.disconnect()
        }
    }

    val configured get() = "https://billing.example/verify".startsWith("https://")
}
