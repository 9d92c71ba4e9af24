/*
 * Stores one media-type filter value per scope string in a private SharedPreferences file.
 */
package app.iso.gk.utils

import android.content.Context

object MediaTypeFilterPrefs {

    private const val FILE = "media_type_filters"

    fun get(context: Context, scope: String): Int? {
        val value = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getInt(scope, 0)
        // Only 1, 2 and 3 are returned; the default 0 reads as null.
        return value.takeIf {
            it == 2 ||
                it == 1 ||
                it == 3
        }
    }

    fun set(context: Context, scope: String, type: Int?) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putInt(scope, type ?: 0)
            .apply()
    }
}
