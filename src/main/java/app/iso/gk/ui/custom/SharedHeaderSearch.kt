/*
 * Swaps a placeholder view in the layout for a Compose search field and exposes the field's text
 * as a plain view property. The text and a keyboard request are held in Compose state. Calls to
 * query or show recompose the field, and typing flows back through the query setter to
 * onQueryChange. While the composition lives, it publishes a hideInput callback that hideKeyboard
 * prefers; otherwise hideKeyboard falls back to the system input manager. The view also takes Back
 * before the IME when onSearchBack is set, and can collapse an app bar when the field gains focus.
 */
package app.iso.gk.ui.custom

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.isVisible
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.BrowseSearchInput
import com.google.android.material.appbar.AppBarLayout

class SharedHeaderSearch(
    placeholder: View,
    collapseHeaderOnFocus: AppBarLayout? = null,
    hint: String = placeholder.context.getString(R.string.search_query),
    label: String = placeholder.context.getString(R.string.search),
    clearable: Boolean = false,
    private val onQueryChange: (String) -> Unit,
) : FrameLayout(placeholder.context) {
    /**
     * Compose state read by BrowseSearchInput, so every assignment recomposes the field.
     */
    private var value by mutableStateOf("")
    /**
     * Passed as requestFocus; show sets it true only when expanded with a keyboard asked for, and
     * hideKeyboard resets it.
     */
    private var requestKeyboard by mutableStateOf(false)

    /**
     * Set by the DisposableEffect below while the composition exists and cleared on dispose, so it
     * is null before first composition and after teardown.
     */
    private var hideInput: (() -> Unit)? = null
    /**
     * When non-null, Back presses reaching this shown view are consumed and routed here.
     */
    var onSearchBack: (() -> Unit)? = null

    var query: String
        get() = value
        set(next) {
            // Equal values return early, so onQueryChange never fires for no-op writes, such as
            // the field echoing text it was given.
            if (value == next) return
            value = next
            onQueryChange(next)
        }

    /**
     * The placeholder must already have a parent; the cast throws otherwise.
     */
    init {
        // Take the placeholder's place in its parent.
        val parent = placeholder.parent as ViewGroup
        val index = parent.indexOfChild(placeholder)
        val params = placeholder.layoutParams
        // Copying the id lets lookups and layout rules that name the placeholder find this view,
        // and re-adding at the same index with the same params keeps its slot and size.
        id = placeholder.id
        tag = "shared.header.search"
        visibility = placeholder.visibility
        parent.removeView(placeholder)
        parent.addView(this, index, params)

        val search = ComposeView(context).apply {
            // The composition survives detach and reattach and is disposed only when the view
            // tree's lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val focusManager = LocalFocusManager.current
                val keyboard = LocalSoftwareKeyboardController.current
                // Keyed on the focus manager and keyboard controller, so hideInput always closes
                // over the current ones.
                DisposableEffect(focusManager, keyboard) {
                    hideInput = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                    }
                    onDispose { hideInput = null }
                }
                SharedAndroidTheme(this) {
                    BrowseSearchInput(
                        value = value,
                        onValueChange = remember { { value -> this@SharedHeaderSearch.query = value } },
                        hint = hint,
                        leading = {
                            Image(
                                painterResource(R.drawable.avd_empty_to_query),
                                null,
                                Modifier.size(18.dp),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        contentDescription = label,
                        requestFocus = requestKeyboard,
                        autoKeyboard = true,
                        onFocusChanged = remember(collapseHeaderOnFocus) {
                            { focused ->
                                if (focused && collapseHeaderOnFocus != null) {
                                    // Posting defers the collapse to a later message on the app
                                    // bar's queue; the check inside skips it if the search was
                                    // hidden or lost focus meanwhile.
                                    collapseHeaderOnFocus.post {
                                        if (this@SharedHeaderSearch.isShown && this@SharedHeaderSearch.hasFocus()) {
                                            collapseHeaderOnFocus.setExpanded(false, true)
                                        }
                                    }
                                }
                            }
                        },
                        trailing = if (clearable) {
                            {
                                Image(
                                    painterResource(R.drawable.avd_empty_to_query),
                                    stringResource(R.string.clear_search),
                                    Modifier.size(18.dp),
                                )
                            }
                        } else null,
                    )
                }
            }
        }
        addView(search, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun show(expanded: Boolean, showKeyboard: Boolean) {
        // The keyboard is hidden before the view becomes invisible, and only when it was visible,
        // so collapsing an already hidden search leaves the IME alone.
        if (!expanded && isVisible) hideKeyboard()
        isVisible = expanded
        requestKeyboard = expanded && showKeyboard
    }

    fun hideKeyboard() {
        requestKeyboard = false
        // hideInput returns Unit when present, so the InputMethodManager fallback runs only
        // without a composition, hiding input for this view's window.
        hideInput?.invoke() ?: context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        val back = onSearchBack
        // isShown needs this view and every ancestor visible, so a hidden search never swallows
        // Back.
        if (isShown && event.keyCode == KeyEvent.KEYCODE_BACK && back != null) {
            // Both the down and the up events are consumed; the callback runs once, on an
            // uncancelled release.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) back()
            return true
        }
        return super.dispatchKeyEventPreIme(event)
    }
}
