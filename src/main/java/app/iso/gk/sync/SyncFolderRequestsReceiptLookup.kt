/*
 * Turns a JSONObject into a key lookup that yields the nested object, or null.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class SyncFolderRequestsReceiptLookup(
    private val receiver: JSONObject,
) : (String) -> JSONObject? {
    override fun invoke(name: String): JSONObject? = receiver.optJSONObject(name)
}
