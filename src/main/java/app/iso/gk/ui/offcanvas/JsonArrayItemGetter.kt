/*
 * Wraps a JSONArray as an index lookup that gives null for out-of-range or non-object entries.
 */
package app.iso.gk.ui.offcanvas

import org.json.JSONArray
import org.json.JSONObject

internal class JsonArrayItemGetter(private val array: JSONArray) : (Int) -> JSONObject? {
    override fun invoke(index: Int): JSONObject? = array.optJSONObject(index)
}
