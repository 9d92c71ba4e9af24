package app.iso.gk.utils

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.widget.SearchView

import app.iso.gk.R

/** Expands the SearchView, focuses its text field and shows the soft keyboard. */
fun SearchView.openSearchKeyboard() {
    // Expand the view first so the text field is laid out before it takes focus.
    isIconified = false
    requestFocus()
    // Deferred to the next frame so the expanded text field can accept focus and the keyboard
    // request.
    post {
        val input = findViewById<EditText>(R.id.search_src_text)
        input.requestFocus()
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** Closes only the keyboard; the query is left as it is. */
fun SearchView.closeSearchKeyboard() {
    clearFocus()
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses this view's window token, so it only works while the view is attached.
    manager.hideSoftInputFromWindow(windowToken, 0)
}

/** Hides the keyboard and clears any query without collapsing the view. */
fun SearchView.closeSearchSession() {
    closeSearchKeyboard()
    // The false argument clears the query without submitting it.
    if (query.isNotEmpty()) setQuery("", false)
}
