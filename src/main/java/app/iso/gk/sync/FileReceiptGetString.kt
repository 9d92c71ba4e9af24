package app.iso.gk.sync

import org.json.JSONObject

/** File receipt: bound reference to [JSONObject.getString]; throws when the field is missing. */
internal class FileReceiptGetString(private val json: JSONObject) : kotlin.Function1<String, String?> {
    /**
     * Required field: a missing key throws JSONException instead of defaulting.
     */
    override fun invoke(name: String) = json.getString(name)
}
