package app.iso.gk.sync

import org.json.JSONObject

/** Welcome parsing in connect: bound reference to [JSONObject.optLong] with a fallback. */
internal class WelcomeOptLong(private val json: JSONObject) :
    kotlin.Function2<String, Long?, Long?> {
    /**
     * fallback must be non-null, or this throws NullPointerException before any lookup.
     */
    override fun invoke(name: String, fallback: Long?) = json.optLong(name, fallback!!)
}
