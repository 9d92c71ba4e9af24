package app.iso.gk.sync

import org.json.JSONObject

/** Greeting parsing: bound reference to [JSONObject.optString]. */
internal class GreetingOptString(private val json: JSONObject) :
    kotlin.Function1<String, String?> {
    /**
     * Missing greeting keys give optString's default rather than throwing an exception.
     */
    override fun invoke(name: String) = json.optString(name)
}
