/*
 * Sorts JSON entries newest first by their "time" field, and optLong treats a missing time as 0.
 */
package app.iso.gk.ui.offcanvas

import org.json.JSONObject

class HistoryTimeDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.optLong("time"), a.optLong("time"))
}
