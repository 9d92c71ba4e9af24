package app.iso.gk.sync

import org.json.JSONObject

/** Welcome parsing in connect: bound reference to [JSONObject.optString]. */
internal class WelcomeOptString(private val json: JSONObject) :
    kotlin.Function1<String, String?> {
    /**
     * A missing key gives optString's default instead of throwing.
     */
    override fun invoke(name: String) = json.optString(name)
}
