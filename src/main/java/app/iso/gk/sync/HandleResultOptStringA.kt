/*
 * Wraps a JSONObject as a key-to-string lookup; absent keys give empty strings.
 */
package app.iso.gk.sync

import org.json.JSONObject

private class HandleResultOptStringA(private val json: JSONObject) : (String) -> String {
    override fun invoke(key: String): String = json.optString(key)
}
