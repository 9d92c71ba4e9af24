package app.iso.gk.sync

import org.json.JSONObject

/** Publication parsing: bound reference to [JSONObject.optBoolean]. */
internal class PublicationOptBoolean(private val json: JSONObject) : kotlin.Function1<String, Boolean?> {
    /**
     * An absent or unparseable flag reads as false, the same as false.
     */
    override fun invoke(name: String) = json.optBoolean(name)
}
