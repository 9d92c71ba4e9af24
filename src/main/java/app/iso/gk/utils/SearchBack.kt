/*
 * Lets back presses step out of an active search field before they reach the page: the first back
 * hides the keyboard, and a later back ends the search. bindSearchBack keeps three hooks in step:
 * an AndroidX OnBackPressedCallback, an action handed to the search view itself, and on API 33+ a
 * platform OnBackInvokedCallback at overlay priority. A shared sync closure turns all three on
 * only while the given predicate holds and the owner is at least STARTED. sync runs on every
 * pre-draw pass, on start and after each handled back, and stop and destroy tear the hooks down.
 * The Fragment variants pick a dialog's dispatcher when there is one, while the persistent
 * variants keep the page open.
 */
package app.iso.gk.utils

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.custom.SharedHeaderSearch

/** Closes the keyboard; when it was already hidden, also ends the search session and calls [close]. */
fun SearchView.handleSearchBack(imeVisible: Boolean, close: () -> Unit) {
    // The keyboard is hidden in every case, but imeVisible was read before this call, so the
    // choice below follows the keyboard state at the moment of the press.
    closeSearchKeyboard()
    // With the keyboard up, the first back only hides it; the next back, with the keyboard already
    // hidden, ends the session and runs close.
    if (!imeVisible) {
        closeSearchSession()
        close()
    }
}

/** Routes back for [search] to the nearest dialog's dispatcher, or else the activity's. */
fun Fragment.installSearchBack(search: SearchView, close: () -> Unit) =
    bindFragmentSearchBack(search) { search.handleSearchBack(it, close) }

/**
 * Same two-step rule for SharedHeaderSearch: the page closes only when the keyboard was already
 * hidden.
 */
fun Fragment.installSearchBack(search: SharedHeaderSearch, close: () -> Unit) =
    bindFragmentSearchBack(search) { imeVisible ->
        search.hideKeyboard()
        if (!imeVisible) close()
    }

private fun Fragment.bindFragmentSearchBack(search: View, handle: (Boolean) -> Unit) {
    // Walks from this fragment up through its parents, so a search nested anywhere inside a
    // DialogFragment sends back to that dialog's dispatcher.
    val dialogFragment = generateSequence<Fragment>(this) { it.parentFragment }
        .filterIsInstance<DialogFragment>()
        .firstOrNull()
    // Falls back to the activity's dispatcher when there is no DialogFragment ancestor or its
    // dialog is not a ComponentDialog.
    val dispatcher = (dialogFragment?.dialog as? ComponentDialog)
        ?.onBackPressedDispatcher ?: requireActivity().onBackPressedDispatcher
    // Bound to viewLifecycleOwner, so the hooks end with the fragment's view, not with the
    // fragment.
    bindSearchBack(
        owner = viewLifecycleOwner,
        dispatcher = dispatcher,
        search = search,
        active = { search.isShown },
        beforeBack = { (activity as? MainActivity)?.cancelPendingExit() },
        handleBack = handle
    )
}

/** Handles back while the search has a query or focus, without closing the page. */
fun installPersistentSearchBack(
    owner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    search: SearchView
) = bindSearchBack(
    owner = owner,
    dispatcher = dispatcher,
    search = search,
    active = { search.isShown && (search.query.isNotEmpty() || search.hasFocus()) },
    beforeBack = {},
    handleBack = { imeVisible -> search.handleSearchBack(imeVisible) {} }
)

/**
 * Here a later back clears the query instead of closing; after that the search stays active only
 * while it still has focus.
 */
fun installPersistentSearchBack(
    owner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    search: SharedHeaderSearch
) = bindSearchBack(
    owner = owner,
    dispatcher = dispatcher,
    search = search,
    active = { search.isShown && (search.query.isNotEmpty() || search.hasFocus()) },
    beforeBack = {},
    handleBack = { imeVisible ->
        search.hideKeyboard()
        if (!imeVisible) search.query = ""
    }
)

/**
 * Views of any other type get no action, and only the callbacks handle back for them.
 */
private fun setPreImeAction(view: View, action: (() -> Unit)?) = when (view) {
    is BackAwareSearchView -> view.searchBack = action
    is SharedHeaderSearch -> view.onSearchBack = action
    else -> Unit
}

private fun bindSearchBack(
    owner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    search: View,
    active: () -> Boolean,
    beforeBack: () -> Unit,
    handleBack: (Boolean) -> Unit
) {
    // Placeholder so that handle can call sync; the real body is assigned below and itself refers
    // to handle.
    var sync = {}

    fun handle() {
        beforeBack()
        // Without root insets, for example when the view is detached, the keyboard counts as
        // hidden, so back goes straight to the second step.
        val imeVisible = ViewCompat.getRootWindowInsets(search)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        handleBack(imeVisible)
        // Resyncs at once, so a search that has just become inactive stops taking back before the
        // next frame.
        sync()
    }

    val platformCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        OnBackInvokedCallback { handle() }
    } else null
    var platformDispatcher: OnBackInvokedDispatcher? = null

    // Starts disabled; only sync enables it.
    val callback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = handle()
    }

    sync = {
        val enabled = active() &&
            owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        callback.isEnabled = enabled
        setPreImeAction(search, if (enabled) ::handle else null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A disabled state gives a null target, which only unregisters below.
            val target = if (enabled) search.findOnBackInvokedDispatcher() else null
            // Re-registers only when the dispatcher changes, since sync runs on every frame.
            if (target !== platformDispatcher) {
                if (platformCallback != null) {
                    platformDispatcher?.unregisterOnBackInvokedCallback(platformCallback)
                }
                platformDispatcher = target
                if (platformCallback != null && target != null) {
                    target.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_OVERLAY, platformCallback
                    )
                }
            }
        }
    }

    dispatcher.addCallback(owner, callback)
    // Returning true lets drawing go on; running sync per frame picks up typing and focus changes
    // before the next back.
    val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        sync()
        true
    }
    search.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = sync()
        // Clearing platformDispatcher makes the sync in onStart register afresh.
        override fun onStop(owner: LifecycleOwner) {
            callback.isEnabled = false
            setPreImeAction(search, null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                platformCallback?.let { platformDispatcher?.unregisterOnBackInvokedCallback(it) }
            }
            platformDispatcher = null
        }
        override fun onDestroy(owner: LifecycleOwner) {
            onStop(owner)
            // Calls on a dead ViewTreeObserver throw IllegalStateException, so removal is skipped
            // once the view's observer has died.
            if (search.viewTreeObserver.isAlive) {
                search.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }
            setPreImeAction(search, null)
        }
    })
}
