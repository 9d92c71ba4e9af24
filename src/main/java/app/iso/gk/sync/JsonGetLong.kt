package app.iso.gk.sync

import org.json.JSONObject

/** Bound reference to [JSONObject.getLong]; throws when the field is missing or not a number. */
internal class JsonGetLong(private val json: JSONObject) : kotlin.Function1<String, Long?> {
    /**
     * Unlike optLong, a missing field fails the call with JSONException.
     */
    override fun invoke(name: String) = json.getLong(name)
}
