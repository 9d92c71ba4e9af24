package app.iso.gk.utils

/** A screen of pages that a page's own taps move through (the stories pager). */
interface PageViewListener {
    fun onPreviousPageView()
    fun onNextPageView()
}
