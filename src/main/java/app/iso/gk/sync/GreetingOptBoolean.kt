package app.iso.gk.sync

import org.json.JSONObject

/** Greeting parsing: bound reference to [JSONObject.optBoolean]. */
internal class GreetingOptBoolean(private val json: JSONObject) :
    kotlin.Function1<String, Boolean?> {
    /**
     * An absent greeting flag reads as false, the same as false.
     */
    override fun invoke(name: String) = json.optBoolean(name)
}
