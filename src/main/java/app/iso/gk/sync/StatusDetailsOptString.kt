package app.iso.gk.sync

import org.json.JSONObject

/** Status details parsing: bound reference to [JSONObject.optString]. */
internal class StatusDetailsOptString(private val json: JSONObject) :
    kotlin.Function1<String, String?> {
    /**
     * An absent status field gives optString's default rather than throwing an exception.
     */
    override fun invoke(name: String) = json.optString(name)
}
