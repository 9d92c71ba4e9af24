package app.iso.gk.sync

import org.json.JSONObject

/** File receipt details: bound reference to [JSONObject.optString]. */
internal class FileReceiptOptString(private val json: JSONObject) : kotlin.Function1<String, String?> {
    /**
     * Optional detail: an absent key gives optString's default instead of throwing.
     */
    override fun invoke(name: String) = json.optString(name)
}
