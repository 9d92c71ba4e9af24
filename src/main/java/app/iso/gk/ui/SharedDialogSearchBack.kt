/*
 * Intercepts back presses inside a ComponentDialog while a search is active, so that back hides
 * the keyboard instead of closing the dialog. It adds one shared action on two routes: an
 * OnBackPressedCallback on the dialog's dispatcher, and on API 33 and up an OnBackInvokedCallback
 * on the window at overlay priority. Both routes read the action through one updated state, so
 * they always run the latest version.
 */
package app.iso.gk.ui

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

@Composable
fun SharedDialogSearchBack(
    dialog: ComponentDialog,
    active: Boolean,
    clear: () -> Unit
) {
    val controller = LocalSoftwareKeyboardController.current
    val manager = LocalFocusManager.current
    val onBack = remember(dialog, controller, manager, clear) {
        {
            val window = dialog.window
            val decorView = window?.decorView
            val rootInsets = decorView?.let { ViewCompat.getRootWindowInsets(it) }
            // This is read before hide() so it reflects the keyboard at the moment of the press; a
            // missing window or missing insets count as not visible, so clear runs.
            val imeVisible = rootInsets?.isVisible(WindowInsetsCompat.Type.ime()) == true
            controller?.hide()
            manager.clearFocus()
            // While the keyboard is shown, back only hides it; otherwise the search is cleared.
            if (!imeVisible) {
                clear()
            }
        }
    }
    // Both callbacks are created once, so they call through this state and never hold an outdated
    // action.
    val state = rememberUpdatedState(onBack)
    val callback = remember(dialog) {
        // It starts disabled, and the SideEffect below copies active into isEnabled after every
        // composition.
        object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                state.value()
            }
        }
    }
    SideEffect {
        callback.isEnabled = active
    }
    DisposableEffect(dialog) {
        // With the dialog as owner, the callback follows the dialog's lifecycle; onDispose removes
        // it when the dialog changes.
        dialog.onBackPressedDispatcher.addCallback(dialog, callback)
        onDispose {
            callback.remove()
        }
    }
    // When active changes, onDispose unregisters the old handler before a new one is built; while
    // inactive the dispatcher is null, so nothing registers.
    DisposableEffect(dialog, active) {
        val dispatcher = if (Build.VERSION.SDK_INT >= 33 && active) {
            dialog.window?.onBackInvokedDispatcher
        } else {
            null
        }
        val handler = if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedCallback { state.value() }
        } else {
            null
        }
        val observer = object : DefaultLifecycleObserver {
            // addObserver replays onStart if the dialog has already started, so registration is
            // not missed.
            override fun onStart(owner: LifecycleOwner) {
                if (Build.VERSION.SDK_INT >= 33 && handler != null) {
                    dispatcher?.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                        handler
                    )
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                if (Build.VERSION.SDK_INT >= 33 && handler != null) {
                    dispatcher?.unregisterOnBackInvokedCallback(handler)
                }
            }
        }
        dialog.lifecycle.addObserver(observer)
        onDispose {
            dialog.lifecycle.removeObserver(observer)
            if (Build.VERSION.SDK_INT >= 33 && handler != null) {
                // This also runs when the effect ends before onStop has fired.
                dispatcher?.unregisterOnBackInvokedCallback(handler)
            }
        }
    }
}
