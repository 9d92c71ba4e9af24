/*
 * Looks up a nested object by name, and throws JSONException when it is absent or not an object.
 */
package app.iso.gk.ui.offcanvas

import org.json.JSONObject

internal class JsonObjectGetter(private val json: JSONObject) : (String) -> JSONObject {
    override fun invoke(name: String): JSONObject = json.getJSONObject(name)
}
