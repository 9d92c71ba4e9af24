package app.iso.gk.sync

import org.json.JSONObject

/** Welcome parsing in connect: bound reference to [JSONObject.optLong] with a fallback. */
internal class WelcomeOptLong(private val json: JSONObject) :
    kotlin.Function2<String, Long?, Long?> {
    /**
     * p2 must be non-null, or this throws NullPointerException before any lookup.
     */
    override fun invoke(p1: String, p2: Long?) = json.optLong(p1, p2!!)
}
