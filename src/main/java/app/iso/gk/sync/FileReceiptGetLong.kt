package app.iso.gk.sync

import org.json.JSONObject

/** File receipt: bound reference to [JSONObject.getLong]; throws when the field is missing. */
internal class FileReceiptGetLong(private val json: JSONObject) : kotlin.Function1<String, Long?> {
    /**
     * Required numeric field; a missing or non-numeric value throws JSONException.
     */
    override fun invoke(name: String) = json.getLong(name)
}
