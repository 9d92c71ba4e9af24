/*
 * Builds and checks the compact text offer passed over an NFC tap, and derives the HMAC-SHA256
 * values both sides use with it. encode serializes an offer behind a fixed prefix. decode reverses
 * that and rejects any offer with a bad shape, expiry, name, port or endpoint. key derives
 * per-purpose keys from the offer's 32-byte secret, and proof binds the offer to a receiver under
 * a pairing key. matches compares proofs in constant time, and pairedKey finds that pairing key in
 * the config.
 */
package app.iso.gk.sync

import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object QuickTapProtocol {

        const val PREFIX = "JGQ1:"
    const val WINDOW = 120_000L

        fun encode(offer: JSONObject): String {
        val bytes = offer.toString().toByteArray(Charsets.UTF_8)
        val value = SyncStore.encode(bytes)
        // Keeps the encoded text, plus the five-character prefix, under the 4,096-character limit
        // that decode enforces.
        require(value.length < 4_000)
        return PREFIX + value
    }

        fun decode(text: String, now: Long = System.currentTimeMillis()): JSONObject {
        if (!text.startsWith(PREFIX) || text.length >= 4_096) {
            throw IllegalArgumentException("Invalid NFC file offer")
        }

        val offer = JSONObject(
            String(
                SyncStore.decode(text.substring(PREFIX.length)),
                Charsets.UTF_8,
            ),
        )

        require(offer.getInt("v") == 1)
        // Round-tripping through UUID demands the canonical lowercase form, so an uppercase id
        // parses but fails the equality check.
        require(UUID.fromString(offer.getString("id")).toString() == offer.getString("id"))
        require(UUID.fromString(offer.getString("sender")).toString() == offer.getString("sender"))
        require(SyncStore.decode(offer.getString("key")).size == 32)
        // The offer must not be expired and may expire at most three minutes ahead; with now at
        // 1,000,000, the allowed expires range is 1,000,001 to 1,180,000.
        require(
            offer.getLong("expires") > now &&
                offer.getLong("expires") <= now + WINDOW + 60_000,
        ) { "This NFC offer expired. Tap again." }

        // The name must already equal whatever safeName returns for it.
        require(offer.getString("name") == QuickSend.safeName(offer.getString("name")))
        require(offer.getString("name").length <= 160)
        require(offer.getString("device").length in 1..160)
        require(offer.getInt("port") in 1_024..65_535)

        val endpoints = offer.getJSONObject("endpoints")
        require(endpoints.length() <= 2)

        endpoints.keys().forEach { mode ->
            require(mode in setOf("WIFI", "TAILSCALE"))
            // The resolved value is not kept here.
            SyncTransport.resolve(
                endpoints.getString(mode),
                SyncTransport.Mode.valueOf(mode),
            )
        }

        return offer
    }

        fun key(
        offer: JSONObject,
        domain: String,
    ): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(SyncStore.decode(offer.getString("key")), "HmacSHA256"))

        // Different domain strings give unrelated 32-byte subkeys from the same offer secret.
        return hmac.doFinal(
            "obvoto-quick-tap-v1:$domain".toByteArray(),
        )
    }

        fun proof(
        offer: JSONObject,
        receiver: String,
        pairKey: String,
        side: String,
    ): String {
        require(side in setOf("sender", "receiver"))
        require(runCatching { UUID.fromString(receiver) }.isSuccess)

        // Fields are joined with NUL, and side is included so that a sender proof differs from the
        // receiver proof for the same offer.
        val material = listOf(
            "obvoto-nfc-file-proof-v1",
            side,
            offer.getString("id"),
            offer.getString("sender"),
            receiver,
            offer.getString("key"),
            offer.getString("name"),
            offer.getLong("expires").toString(),
        ).joinToString("\u0000")

        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(SyncStore.decode(pairKey), "HmacSHA256"))

        return SyncStore.encode(hmac.doFinal(material.toByteArray()))
    }

    fun matches(a: String, b: String): Boolean {
        return runCatching {
            // isEqual compares without stopping early, and a value that fails to decode makes the
            // match false instead of throwing.
            MessageDigest.isEqual(
                SyncStore.decode(a),
                SyncStore.decode(b),
            )
        }.getOrDefault(false)
    }

        fun pairedKey(
        cfg: JSONObject,
        device: String,
    ): String? {

        // Returns the key of the first peer view that is paired, not blocked and has this device
        // id, or null if none matches.
        return SyncPeers.views(cfg)
            .firstNotNullOfOrNull { peer ->
                if (
                    peer.has("pairedHost") &&
                    !SyncUnpair.blocked(peer) &&
                    peer.getJSONObject("peer")
                        .optString("deviceId") == device
                ) {
                    peer.getJSONObject("peer")
                        .optString("key")
                } else {
                    null
                }
            }
    }
}
