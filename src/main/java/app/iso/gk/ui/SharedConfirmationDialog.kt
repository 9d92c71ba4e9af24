/*
 * Opens Compose dialogs on top of a View-based Activity by attaching a tiny ComposeView to the
 * activity's content root and removing it again when the dialog closes. Each show helper goes
 * through openSharedDialog, which gives the dialog content a close function that returns true only
 * on its first call, and the helpers run their result callbacks only when that call succeeds. An
 * optional LifecycleOwner closes the dialog when it is destroyed, and an optional tag stops a
 * second dialog with the same tag from opening. SharedActivityTheme and SharedAndroidTheme map the
 * activity's Material theme attributes and text font onto a Compose MaterialTheme, so the dialogs
 * match the View screens around them.
 */
package app.iso.gk.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.obvoto.shared.controls.ActionMenuSheet
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.ConfirmationDialog
import app.obvoto.shared.controls.LinkEntryDialog
import app.obvoto.shared.controls.TextEntryDialog
import app.obvoto.shared.controls.TrackSelectionDialog
import app.obvoto.shared.controls.withSharedSecondaryActions
import app.obvoto.shared.screens.RecyclePurgeConfirmation
import com.google.android.material.color.MaterialColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows a two-button confirmation; when owner is given the dialog closes with it, and a non-null
 * tag makes a repeat call a no-op while the first dialog is still attached.
 */
internal fun showSharedConfirmation(
    activity: Activity,
    title: String,
    message: String,
    confirmLabel: String,
    dismissLabel: String = "Cancel",
    owner: LifecycleOwner? = null,
    tag: String? = null,
    onConfirm: () -> Unit,
) {
    showSharedDialog(activity, owner, tag) { close ->
        val confirm = remember(close, onConfirm) { {
            // close() returns false once the dialog is already gone, for example after a double
            // tap or after the owner was destroyed, so onConfirm runs at most once.
            if (close()) onConfirm()
        } }
        val dismiss : () -> Unit = remember(close) { { close() } }
        ConfirmationDialog(
            title = title,
            message = message,
            confirmLabel = confirmLabel,
            onConfirm = confirm,
            onDismiss = dismiss,
            dismissLabel = dismissLabel,
        )
    }
}

internal fun showSharedRecyclePurgeConfirmation(
    activity: Activity,
    owner: LifecycleOwner,
    title: String,
    totalSize: String,
    onConfirm: () -> Unit,
) {
    // The fixed tag means that while one purge confirmation is on screen, any further call returns
    // without showing a second one.
    showSharedDialog(activity, owner, "recycle-purge-confirmation") { close ->
        val confirm = remember(close, onConfirm) { {
            if (close()) onConfirm()
        } }
        // Button labels come from the framework's own OK and Cancel strings, not from the caller.
        val confirmLabel = activity.getString(android.R.string.ok)
        val cancel : () -> Unit = remember(close) { { close() } }
        val cancelLabel = activity.getString(android.R.string.cancel)
        RecyclePurgeConfirmation(
            title = title,
            totalSize = totalSize,
            confirmLabel = confirmLabel,
            onConfirm = confirm,
            onDismiss = cancel,
            dismissLabel = cancelLabel,
        )
    }
}

internal fun showSharedNameDialog(
    activity: Activity,
    title: String,
    initial: String,
    onSave: (String) -> Unit,
) {
    showSharedDialog(activity) { close ->
        val cancel : () -> Unit = remember(close) { { close() } }
        // onSave receives the entered text only if this call actually closed the dialog.
        val save = remember(close, onSave) { { name: String ->
            if (close()) onSave(name)
        } }
        TextEntryDialog(title, initial, cancel, save)
    }
}

/**
 * Unlike the other helpers, the dialog stays open while the suspend onSave runs; it closes only on
 * success, and a failure is shown inside the dialog through errorMessage.
 */
internal fun showSharedValidatedNameDialog(
    activity: Activity,
    owner: LifecycleOwner,
    title: String,
    initial: String,
    label: String,
    confirmLabel: String,
    onSave: suspend (String) -> Unit,
    onSaved: () -> Unit,
    errorMessage: (Exception) -> String,
) {
    showSharedDialog(activity) { close ->
        var saving by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        // owner is not passed to showSharedDialog, so this effect closes the dialog itself when
        // the owner is destroyed, and it unregisters when the composition leaves.
        DisposableEffect(owner) {
            val observer = object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    close()
                }
            }
            owner.lifecycle.addObserver(observer)
            onDispose { owner.lifecycle.removeObserver(observer) }
        }
        val cancel : () -> Unit = remember(close) { { close() } }
        // The saving flag ignores further submits while a save is running, so a double tap cannot
        // start two onSave calls at once.
        val change = remember(scope, onSave, close, onSaved, errorMessage) { { name: String ->
            if (!saving) {
                saving = true
                error = null
                scope.launch {
                    try {
                        onSave(name)
                        if (close()) onSaved()
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that leaving the composition stops the
                        // coroutine instead of showing an error message.
                        throw error
                    } catch (exception: Exception) {
                        // Any other failure keeps the dialog open and shows the mapped message;
                        // saving is reset in finally so the user can retry.
                        error = errorMessage(exception)
                    } finally {
                        saving = false
                    }
                }
            }
        } }
        // Editing the text clears a previous save error.
        val clearError = remember { { error = null } }
        TextEntryDialog(
            title = title,
            initial = initial,
            onDismiss = cancel,
            onSave = change,
            label = label,
            confirmLabel = confirmLabel,
            saving = saving,
            externalError = error,
            onEdit = clearError,
            selectAllInitially = true,
            requestFocus = true,
        )
    }
}

internal fun showSharedLinkDialog(activity: Activity, onAdd: (String) -> Unit) {
    showSharedDialog(activity) { close ->
        val cancel : () -> Unit = remember(close) { { close() } }
        val add = remember(close, onAdd) { { url: String ->
            if (close()) onAdd(url)
        } }
        // A URL is accepted only when NoteLinks.urls yields exactly one entry equal to the whole
        // input, so text with extra characters or a second link is rejected.
        val validate = remember { { url: String ->
            NoteLinks.urls(url) == listOf(url)
        } }
        LinkEntryDialog(cancel, add, validate)
    }
}

/**
 * icons, when given, is read by the same index as actions, so it needs at least as many entries as
 * there are actions.
 */
internal fun showSharedActionSheet(
    activity: Activity,
    title: String,
    actions: List<Pair<String, () -> Unit>>,
    icons: List<Int>? = null,
) {
    showSharedDialog(activity) { close ->
        val labels = actions.map(Pair<String, () -> Unit>::first)
        val dismiss : () -> Unit = remember(close) { { close() } }
        // The index picks the action's lambda; with actions [("Rename", f), ("Delete", g)],
        // select(1) closes the sheet and then runs g.
        val select = remember(close, actions) { { index: Int ->
            if (close()) actions[index].second()
        } }
        ActionMenuSheet(
            title = title,
            labels = labels,
            onDismiss = dismiss,
            onSelect = select,
            ComposableSingletonsSharedConfirmationDialogKt.closeIcon,
            icon = icons?.let { iconRes ->
                { index: Int, modifier: Modifier ->
                    Icon(
                        painter = painterResource(iconRes[index]),
                        contentDescription = null,
                        modifier = modifier,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            },
        )
    }
}

/**
 * Same as openSharedDialog, but callers that never need to close the dialog from outside do not
 * get the close function.
 */
internal fun showSharedDialog(
    activity: Activity,
    owner: LifecycleOwner? = null,
    tag: String? = null,
    content: @Composable (close: () -> Boolean) -> Unit,
) {
    openSharedDialog(activity, owner, tag, content)
}

/** Like [showSharedDialog], but returns its close function. Returns null if the dialog
 * was not shown — a twin with the same [tag] is already open, or the activity or owner is gone. */
internal fun openSharedDialog(
    activity: Activity,
    owner: LifecycleOwner? = null,
    tag: String? = null,
    content: @Composable (close: () -> Boolean) -> Unit,
): (() -> Boolean)? {
    // Nothing is attached when the activity is finishing or destroyed, or the owner's lifecycle is
    // already DESTROYED; with no owner, only the activity is checked.
    if (activity.isFinishing || activity.isDestroyed || owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
        return null
    }

    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    // A second open carrying the same tag must not stack a twin dialog on top of the one
    // already on screen.
    if (tag != null && root.findViewWithTag<View>(tag) != null) return null
    val host = ComposeView(activity).apply { this.tag = tag }
    var closed = false
    var lifecycleObserver: DefaultLifecycleObserver? = null
    // Idempotent: the first call unregisters the observer, disposes the composition, detaches the
    // host and returns true; every later call returns false and does nothing.
    fun close(): Boolean {
        if (closed) return false
        closed = true
        lifecycleObserver?.let { observer -> owner?.lifecycle?.removeObserver(observer) }
        host.disposeComposition()
        root.removeView(host)
        return true
    }
    // When the owner is destroyed, the dialog is closed through the same close path, so callbacks
    // gated on close() cannot fire afterwards.
    owner?.let { lifecycle ->
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                close()
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        lifecycleObserver = observer
    }

    // Also disposes the composition if the view tree's lifecycle ends before close() runs.
    host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    host.setContent {
        SharedActivityTheme(activity) {
            // The dialog content receives the same close function that is returned to the caller,
            // so either side can close the dialog and only the first caller gets true.
            content(::close)
        }
    }
    // The host is only 1×1 pixel in the content root, so it does not cover the activity's own
    // views.
    root.addView(host, ViewGroup.LayoutParams(1, 1))
    return ::close
}

internal fun showSharedChoiceDialog(
    activity: Activity,
    title: String,
    choices: List<String>,
    onSelect: (Int) -> Unit,
) {
    // Delegates with no preselected choice.
    showSharedChoiceDialog(activity, title, choices, selectedIndex = null, onSelect = onSelect)
}

internal fun showSharedChoiceDialog(
    activity: Activity,
    title: String,
    choices: List<String>,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
) {
    // onSelect gets the tapped index only if this tap closed the dialog.
    showSharedDialog(activity) { close ->
        val select = remember(close, onSelect) { { index: Int ->
            if (close()) onSelect(index)
        } }
        val dismiss : () -> Unit = remember(close) { { close() } }
        ChoiceDialog(title, choices, select, dismiss, selectedIndex)
    }
}

internal fun showSharedTrackSelectionDialog(
    activity: Activity,
    title: String,
    tracks: List<String>,
    initialSelection: Set<Int>,
    onSave: (Set<Int>) -> Unit,
) {
    showSharedDialog(activity) { close ->
        val dismiss : () -> Unit = remember(close) { { close() } }
        // The selected set is delivered only if saving closed the dialog; dismissing drops it.
        val save = remember(close, onSave) { { selection: Set<Int> ->
            if (close()) onSave(selection)
        } }
        TrackSelectionDialog(
            title = title,
            tracks = tracks,
            initialSelection = initialSelection,
            onDismiss = dismiss,
            onSave = save,
        )
    }
}

/**
 * Themes with the attributes that resolve against the activity's content view.
 */
@Composable
internal fun SharedActivityTheme(activity: Activity, content: @Composable () -> Unit) {
    SharedAndroidTheme(activity.findViewById(android.R.id.content), content)
}

/**
 * Builds a light Compose color scheme from the Material theme attributes that resolve against
 * anchor, and text styles from the platform TextView font.
 */
@Composable
internal fun SharedAndroidTheme(
    anchor: View,
    content: @Composable () -> Unit,
) {
    // A throwaway TextView supplies the theme's default text color and typeface; its text color is
    // the fallback when colorOnSurface or colorOnSurfaceVariant does not resolve.
    val sample = TextView(anchor.context)
    val onSurface = Color(
        MaterialColors.getColor(anchor, R.attr.colorOnSurface, sample.currentTextColor),
    )
    val onSurfaceVariant = Color(
        MaterialColors.getColor(anchor, R.attr.colorOnSurfaceVariant, sample.currentTextColor),
    )
    val baseFontFamily = FontFamily(sample.typeface)
    // The other colors are read without a fallback, so the anchor's theme must define those
    // attributes; surfaceContainerHigh reuses colorSurface.
    val colorScheme = lightColorScheme(
        primary = Color(MaterialColors.getColor(anchor, R.attr.colorPrimary)),
        onPrimary = Color(MaterialColors.getColor(anchor, R.attr.colorOnPrimary)),
        surface = Color(MaterialColors.getColor(anchor, R.attr.colorSurface)),
        onSurface = onSurface,
        surfaceVariant = Color(MaterialColors.getColor(anchor, R.attr.colorSurfaceVariant)),
        onSurfaceVariant = onSurfaceVariant,
        outline = Color(MaterialColors.getColor(anchor, R.attr.colorOutline)),
        surfaceContainerHigh = Color(MaterialColors.getColor(anchor, R.attr.colorSurface)),
    ).withSharedSecondaryActions()
    // Every listed style uses the TextView's typeface, so Compose text uses the same font as the
    // surrounding View text.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(
            headlineSmall = TextStyle(
                fontFamily = baseFontFamily,
                fontSize = 20.sp,
            ),
            bodyLarge = TextStyle(fontFamily = baseFontFamily, fontSize = 16.sp),
            bodyMedium = TextStyle(fontFamily = baseFontFamily, fontSize = 16.sp),
            bodySmall = TextStyle(fontFamily = baseFontFamily, fontSize = 12.sp),
            labelLarge = TextStyle(fontFamily = baseFontFamily, fontSize = 14.sp),
        ),
    ) {
        // Text and icons that set no color of their own default to the theme's onSurface.
        CompositionLocalProvider(LocalContentColor provides onSurface) {
            content()
        }
    }
}
