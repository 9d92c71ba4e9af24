package app.iso.gk.utils

import android.content.Context
import app.iso.gk.R

/**
 * The order of the three bottom-nav tabs. A saved order is trusted only when it is exactly the
 * three known tabs, each once; otherwise Albums/Library/Favorites stands.
 */
object StartupTabs {

    private const val FILE = "startup_tabs"
    private const val KEY_ORDER = "order"
    private const val SEP = ","

    /** Saved tokens, index-aligned with [defaults]. */
    private val names = listOf("library", "albums", "favorites")

    val defaults: List<Int>
        get() = listOf(R.id.libraryFragment, R.id.albumsFragment, R.id.favoritesFragment)

    /** Nav item IDs in display order, always containing the three tabs exactly once. */
    fun order(context: Context): List<Int> {
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val saved = sp.getString(KEY_ORDER, null)?.split(SEP)?.mapNotNull { token ->
            names.indexOf(token).takeIf { it >= 0 }?.let { defaults[it] }
        }
        return saved?.takeIf { it.size == 3 && it.toSet() == defaults.toSet() }
            ?: listOf(R.id.albumsFragment, R.id.libraryFragment, R.id.favoritesFragment)
    }

    fun save(context: Context, order: List<Int>) {
        require(order.size == 3 && order.toSet() == defaults.toSet())
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        sp.edit()
            .putString(KEY_ORDER, order.joinToString(SEP) { names[defaults.indexOf(it)] })
            .apply()
    }

    /** The tab the app lands on at launch. */
    fun landingId(context: Context): Int {
        return R.id.albumsFragment
    }

}
