package app.iso.gk.sync

import org.json.JSONObject

/** Welcome parsing in connect: bound reference to [JSONObject.optBoolean]. */
internal class WelcomeOptBoolean(private val json: JSONObject) :
    kotlin.Function1<String, Boolean?> {
    /**
     * A missing or non-boolean field reads as false, not an error.
     */
    override fun invoke(name: String) = json.optBoolean(name)
}
