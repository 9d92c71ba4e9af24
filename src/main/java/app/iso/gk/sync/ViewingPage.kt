/*
 * Holds one page of viewing entries plus a `next` string.
 */
package app.iso.gk.sync

data class ViewingPage(val entries: List<ViewingEntry>, val next: String)
