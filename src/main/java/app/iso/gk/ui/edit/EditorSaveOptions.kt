/*
 * Shows a bottom sheet for saving an edit, either as a copy or over the original, with an optional
 * destination folder, and passes the user's choice to the caller's callbacks. Every dialog is
 * opened through showSingle, which tracks one dialog per activity and returns the one already
 * showing instead of building another. The sheet's Compose content reads two mutable states, the
 * destination path and the overwrite toggle, so changing either one recomposes the sheet. If
 * overwrite is picked, a second confirmation dialog opens through showSingle unless the settings
 * skip it.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.app.Dialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.core.content.IntentCompat
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.controls.MessageDialogContent
import app.obvoto.shared.screens.EditorSaveOptionsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object EditorSaveOptions {
    /**
     * Weak keys let an activity's entry go once the activity is collected, and weak values do not
     * keep a dialog alive. An entry is removed only while it still points to the same dialog, so a
     * newer dialog's entry survives.
     */
    private val prompts = WeakHashMap<Activity, WeakReference<Dialog>>()

    /**
     * Returns null if the activity is finishing or destroyed. If a tracked dialog is still
     * showing, it returns that dialog, and nothing from this call is wired to it.
     */
    fun show(
        activity: Activity,
        overwrite: () -> Unit,
        copy: () -> Unit,
        location: EditorSaveLocation? = null,
        allowOverwrite: Boolean = true,
    ): Dialog? = showSingle(activity) {
        val dialog = BottomSheetDialog(activity)
        // Takes the name from the MediaItemObj extra, preferring nameRaw over name; it is null
        // when the extra is absent.
        val name =
            IntentCompat.getParcelableExtra(activity.intent, "MediaKey", MediaItemObj::class.java)
                ?.let { it.nameRaw ?: it.name }
        val targetPath = mutableStateOf(destination(location))
        val alsoOverwrite = mutableStateOf(false)
        // Guards onSave so that a second tap before the sheet closes cannot run copy or overwrite
        // twice.
        var selected = false
        val content =
            ComposeView(activity).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy
                        .DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                setContent {
                    SharedAndroidTheme(this) {
                        EditorSaveOptionsContent(
                            name = name,
                            destinationPath = targetPath.value,
                            overwrite = alsoOverwrite.value,
                            allowOverwrite = allowOverwrite,
                            overwriteIcon = painterResource(R.drawable.ic_edit),
                            copyIcon = painterResource(R.drawable.ic_copy_media),
                            folderIcon = painterResource(R.drawable.ic_files_folder),
                            closeIcon = painterResource(R.drawable.ic_close),
                            onSelectOverwrite = remember(alsoOverwrite) { { alsoOverwrite.value = it } },
                            onResetDestination =
                                location?.let { currentLocation ->
                                    remember(currentLocation, targetPath) {
                                        {
                                            currentLocation.reset()
                                            targetPath.value = destination(currentLocation)
                                        }
                                    }
                                },
                            onChooseDestination =
                                location?.let { currentLocation ->
                                    remember(dialog, currentLocation, activity, targetPath) {
                                        {
                                            // The sheet is hidden rather than dismissed while the
                                            // folder is chosen, so its prompts entry remains for
                                            // the check below.
                                            dialog.hide()
                                            currentLocation.choose {
                                                // The choice may come back after the activity has
                                                // ended or another dialog has replaced this one in
                                                // prompts; in that case the sheet stays closed.
                                                if (
                                                    !activity.isFinishing &&
                                                    !activity.isDestroyed &&
                                                    prompts[activity]?.get() === dialog
                                                ) {
                                                    targetPath.value = destination(currentLocation)
                                                    dialog.show()
                                                }
                                            }
                                        }
                                    }
                                },
                            onDismiss = remember(dialog) { dialog::dismiss },
                            onSave = {
                                if (!selected) {
                                    selected = true
                                    // After dismiss the sheet no longer reports isShowing, so the
                                    // showSingle call below builds the confirmation instead of
                                    // returning this sheet.
                                    dialog.dismiss()
                                    if (!alsoOverwrite.value) {
                                        copy()
                                    } else if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(activity)) {
                                        overwrite()
                                    } else {
                                        showSingle(activity) {
                                            overwriteConfirmation(activity, overwrite)
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        dialog.setContentView(content)
        // Opens the sheet fully expanded, not at its peek height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog
    }

    /**
     * Fallback order is the chosen path, then the location's default label, then
     * FileUtil.editedMediaRelativePath. A null location goes straight to the last.
     */
    private fun destination(location: EditorSaveLocation?) = location?.path
        ?: location?.getDefaultLabel()
        ?: FileUtil.editedMediaRelativePath

    private fun overwriteConfirmation(
        activity: Activity,
        overwrite: () -> Unit,
    ): Dialog {
        // The dialog is created but not shown. The view must be set before showSingle shows it.
        val dialog = MaterialAlertDialogBuilder(activity).create()
        val content =
            ComposeView(dialog.context).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy
                        .DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                setContent {
                    SharedAndroidTheme(this) {
                        MessageDialogContent(
                            title = "Overwrite original?",
                            message = "Replace the original with this edit? A backup is kept until saving is verified.",
                            positiveLabel = "Overwrite",
                            onPositive = remember(dialog, overwrite) {
                                {
                                    // A repeated tap after dismissal finds the dialog not showing,
                                    // so overwrite runs at most once.
                                    if (dialog.isShowing) {
                                        dialog.dismiss()
                                        overwrite()
                                    }
                                }
                            },
                            secondaryLabel = activity.getString(android.R.string.cancel),
                            onSecondary = remember(dialog) { dialog::dismiss },
                        )
                    }
                }
            }
        dialog.setView(content)
        return dialog
    }

    private fun showSingle(
        activity: Activity,
        create: () -> Dialog,
    ): Dialog? {
        if (activity.isFinishing || activity.isDestroyed) return null
        // Returns the tracked dialog while it is still showing, and create is never called.
        prompts[activity]?.get()?.takeIf(Dialog::isShowing)?.let { return it }
        val dialog = create()
        // Registered before show so that the dismiss listener and the error path can compare
        // identity.
        prompts[activity] = WeakReference(dialog)
        dialog.setOnDismissListener {
            // The sheet's dismiss listener may run after the confirmation has taken its slot. The
            // identity check keeps the confirmation's entry in place.
            if (prompts[activity]?.get() === dialog) prompts.remove(activity)
        }
        try {
            dialog.show()
        } catch (error: Exception) {
            // Clears the entry for a dialog that failed to show, then rethrows to the caller.
            if (prompts[activity]?.get() === dialog) prompts.remove(activity)
            throw error
        }
        return dialog
    }
}
