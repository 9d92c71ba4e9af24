/*
 * Decides whether a query could name a month in the locale's full or short month names, comparing
 * letters only and ignoring case.
 */
package app.iso.gk.utils

import java.text.DateFormatSymbols
import java.util.Locale

object DateSearchQuery {
    fun canMatch(query: String, monthNames: List<String>): Boolean {
        val normalizedQuery = query
            .filter(Char::isLetter)
            .lowercase()
        // A query with no letters, such as "12", always passes, so numeric date searches are never
        // ruled out.
        return normalizedQuery.isEmpty() ||
            monthNames.any { month ->
                month
                    .filter(Char::isLetter)
                    .lowercase()
                    .contains(normalizedQuery)
            }
    }

    fun months(locale: Locale = Locale.getDefault()): List<String> =
        DateFormatSymbols(locale).run {
            months.toList() + shortMonths.toList()
        }
}
