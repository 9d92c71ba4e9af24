/*
 * Exposes a JSONObject as a lookup yielding the array at a key, or null.
 */
package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONObject

private class ProbePeerOptJsonArray(private val json: JSONObject) : (String) -> JSONArray? {
    override fun invoke(key: String): JSONArray? = json.optJSONArray(key)
}
