/*
 * Wraps the shared NotebookSearch composable in a ComposeView for NotesActivity, keeps the query
 * in Compose state and calls onQuery after each edit or submit. Colors and text size come from an
 * unattached TextView so the field follows the host theme. While the query is non-empty or the
 * field has focus, Back is captured through both the AndroidX dispatcher and, from API 33, the
 * platform OnBackInvokedDispatcher, and both run one clear action.
 */
package app.iso.gk.ui

import android.os.Build
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.obvoto.shared.controls.NotebookSearch
import com.google.android.material.color.MaterialColors

class SharedNotebookSearch(
    private val host: NotesActivity,
    private val hint: String,
    initial: String,
    private val onQuery: () -> Unit
) {
    /**
     * Never added to a layout; it only supplies the themed text color, typeface and size for the
     * Compose field.
     */
    val reference = TextView(host).apply { textSize = 18f }
    val foreground = Color(reference.currentTextColor)
    val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
    private val value = mutableStateOf(initial)
    /**
     * The composition is built on first access and disposed when the view tree's lifecycle owner
     * is destroyed.
     */
    val view by lazy {
        ComposeView(host).apply {
            id = R.id.notesSearch
            tag = "shared.notebook.search"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                RenderContent()
            }
        }
    }

    val query: String
        get() = value.value

    @Composable
    fun RenderContent() {
        val focusManager = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        val active = remember { mutableStateOf(false) }
        // Back first hides the keyboard; only when it is already hidden does it clear the query
        val clear = rememberUpdatedState({
            // Read before hide() so the choice reflects whether the keyboard was showing when Back
            // arrived.
            val visible = ViewCompat.getRootWindowInsets(host.window.decorView)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            keyboard?.hide()
            focusManager.clearFocus()
            if (!visible) update("")
        })
        // Created disabled; the SideEffect below turns it on only while there is something to
        // dismiss.
        val back = remember {
            object : OnBackPressedCallback(false) {
                override fun handleOnBackPressed() = clear.value()
            }
        }
        SideEffect { back.isEnabled = value.value.isNotEmpty() || active.value }
        DisposableEffect(host) {
            // Tied to the host's lifecycle, so the dispatcher only uses it while the host is
            // started; onDispose removes it explicitly.
            host.onBackPressedDispatcher.addCallback(host, back)
            onDispose { back.remove() }
        }
        val capture = value.value.isNotEmpty() || active.value
        // Keyed on capture, so each flip unregisters the old platform callback, and a new one is
        // registered only when capture is true because dispatcher is otherwise null.
        DisposableEffect(host, capture) {
            val dispatcher = if (Build.VERSION.SDK_INT >= 33 && capture)
                host.onBackInvokedDispatcher else null
            val callback = if (Build.VERSION.SDK_INT >= 33)
                OnBackInvokedCallback { clear.value() } else null
            // A newly added observer is brought up to the current state, so if the host is already
            // started, onStart registers at once.
            val observer = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    if (Build.VERSION.SDK_INT >= 33)
                        if (callback != null && dispatcher != null) dispatcher.registerOnBackInvokedCallback(
                            OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback
                        )
                }

                override fun onStop(owner: LifecycleOwner) {
                    if (Build.VERSION.SDK_INT >= 33)
                        if (callback != null && dispatcher != null) dispatcher.unregisterOnBackInvokedCallback(callback)
                }
            }
            host.lifecycle.addObserver(observer)
            onDispose {
                host.lifecycle.removeObserver(observer)
                if (Build.VERSION.SDK_INT >= 33)
                    if (callback != null && dispatcher != null) dispatcher.unregisterOnBackInvokedCallback(callback)
            }
        }
        MaterialTheme(lightColorScheme(
            primary = primary,
            onSurface = foreground,
            onSurfaceVariant = foreground
        )) {
            // textSize is in pixels; at density 2 and font scale 1, 18sp becomes 36px, and toSp
            // turns it back into 18.sp.
            val size = with(LocalDensity.current) {
                reference.textSize.toSp()
            }
            NotebookSearch(
                value.value, ::update, hint,
                { submit(keyboard, focusManager) },
                Modifier.onFocusChanged { active.value = it.hasFocus },
                androidx.compose.ui.text.TextStyle(
                    color = foreground, fontSize = size,
                    fontFamily = FontFamily(reference.typeface)
                ),
                { Icon(painterResource(R.drawable.ic_search), contentDescription = null) },
                { Text(stringResource(R.string.search_clear)) }
            )
        }
    }

    /**
     * Every text change, including the clear from Back, notifies onQuery.
     */
    private fun update(text: String) {
        value.value = text
        onQuery()
    }

    /**
     * Keeps the text as is, dismisses the keyboard and focus, then asks the host to run the query
     * again.
     */
    private fun submit(
        keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
        focus: FocusManager
    ) {
        keyboard?.hide()
        focus.clearFocus()
        onQuery()
    }
}
