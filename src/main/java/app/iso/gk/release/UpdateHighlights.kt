/*
 * Downloads the highlights JSON for one version code and turns it into a short list of bullets.
 * fetch makes one blocking HTTP call with short timeouts and reads at most one byte past the size
 * cap. It then hands the text to parse, whose require calls throw on any mismatch. runCatching
 * turns every failure, network errors included, into an empty list.
 */
package app.iso.gk.release

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * Fetches release highlights and strictly validates their shape.
 * Any failure returns an empty list.
 */
internal object UpdateHighlights {
    private const val MAX_JSON_BYTES = 16 * 1024
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun parse(text: String, version: Int): List<String> {
        require(text.length <= MAX_JSON_BYTES)
        val root = JSONObject(text)
        // The document must carry the requested version code, so a file for another version is
        // rejected.
        require(root.getInt("versionCode") == version)
        val bulletArray = root.getJSONArray("highlights")
        require(bulletArray.length() in 1..4)
        val bullets = List(bulletArray.length()) { index ->
            bulletArray.getString(index).trim().also { bullet ->
                require(bullet.length in 1..120 && bullet.none(Char::isISOControl))
            }
        }
        return bullets
    }

    fun fetch(version: Int): List<String> = runCatching {
        require(version > 0)
        client.newCall(
            Request.Builder()
                .url("https://updates.example/updates/android/$version.json")
                .build()
        ).execute().use { response ->
            check(response.isSuccessful)
            val body = checkNotNull(response.body) { "Missing release notes" }.byteStream()
            body.use { input ->
                // Bound the actual transfer, not just the remote's Content-Length.
                val limited = ByteArrayOutputStream()
                val read = ByteArray(1024)
                // Each read asks for at most the bytes left up to MAX_JSON_BYTES + 1. Example:
                // after 16384 bytes, one more byte is requested. If it arrives, the loop stops and
                // the size check below fails.
                while (limited.size() <= MAX_JSON_BYTES) {
                    val count = input.read(read, 0, minOf(read.size, MAX_JSON_BYTES + 1 - limited.size()))
                    if (count < 0) break
                    limited.write(read, 0, count)
                }
                val bytes = limited.toByteArray()
                check(bytes.size <= MAX_JSON_BYTES)
                parse(bytes.toString(Charsets.UTF_8), version)
            }
        }
    }.getOrDefault(emptyList())
}
