/*
 * Helpers for toasts, confirmation and color-picker dialogs, crop intents and cache-size text. The
 * confirmation helpers pass fixed titles, labels and a tag to showSharedConfirmation, and the
 * caller's onConfirm runs only through that shared dialog. The color picker hosts a Compose
 * EditorColorDialog inside showSharedDialog and reports a color only after the dialog closes. The
 * crop helper builds a UCrop intent that writes its JPEG result into the cache directory, so the
 * caller launches it and reads the result.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.LifecycleOwner

import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.showSharedDialog
import app.obvoto.shared.controls.EditorColorDialog

import com.google.android.material.color.MaterialColors
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.UUID

/**
 * Short toast; the showMessageIn wrapper at the end forwards here for callers without a Context
 * receiver.
 */
fun Context.showMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Activity.showPermanentMediaDeleteDialog(
    mediaItem: MediaItemObj,
    owner: LifecycleOwner,
    onConfirm: () -> Unit
) {
    // The message prefers nameRaw and falls back to name when nameRaw is null.
    showSharedConfirmation(
        activity = this,
        title = "Delete permanently?",
        message = mediaItem.nameRaw ?: mediaItem.name,
        confirmLabel = "Delete permanently",
        dismissLabel = getString(android.R.string.cancel),
        owner = owner,
        tag = "viewer-delete-confirmation",
        onConfirm = onConfirm
    )
}

fun Activity.showDeleteMedias(
    nrItems: Int,
    owner: LifecycleOwner,
    permanent: Boolean = false,
    onConfirm: () -> Unit
) {
    // Singular only for exactly 1, so 1 gives "1 item" while 0 or 3 give "0 items" and "3 items".
    val itemLabel = "$nrItems ${if (nrItems == 1) "item" else "items"}"
    // A non-permanent delete gets an empty message and the system OK label, while a permanent one
    // explains Recycle Bin removal.
    showSharedConfirmation(
        activity = this,
        title = if (permanent) {
            "Permanently delete $itemLabel?"
        } else {
            "Delete $itemLabel?"
        },
        message = if (permanent) {
            "These items will be permanently removed from the Recycle Bin."
        } else {
            ""
        },
        confirmLabel =
            if (permanent) {
                "Delete permanently"
            } else {
                getString(android.R.string.ok)
            },
        dismissLabel = getString(android.R.string.cancel),
        owner = owner,
        tag = "grid-delete-confirmation",
        onConfirm = onConfirm,
    )
}

fun Activity.showColorPickerDialog(
    initialColor: Int,
    owner: LifecycleOwner,
    notifyColor: (Int) -> Unit,
) {
    showSharedDialog(
        activity = this,
        owner = owner,
        tag = "editor-color-dialog",
    ) { closeDialog ->
        val onDismiss: () -> Unit =
            remember(closeDialog) {
                { closeDialog() }
            }
        // The remember keys rebuild this lambda only when the initial color, the close function or
        // the callback changes.
        val onColor =
            remember(initialColor, closeDialog, notifyColor) {
                { color: Color ->
                    val selected = color.toArgb()
                    // The && runs closeDialog first, and its result gates the callback. Picking
                    // the initial color closes the dialog without notifying.
                    if (closeDialog() && selected != initialColor) {
                        notifyColor(selected)
                    }
                }
            }
        EditorColorDialog(
            initialColor = Color(initialColor),
            confirmLabel = getString(android.R.string.ok),
            cancelLabel = getString(android.R.string.cancel),
            onDismiss = onDismiss,
            onConfirm = onColor,
        )
    }
}

/**
 * Each call targets a new file, so results from earlier crops in cacheDir are not overwritten.
 */
fun Context.getCropIntent(uri: Uri, cropWallpaper: Boolean = false): Intent {
    val options = UCrop.Options()
    options.setCompressionQuality(100)
    options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
    options.setStatusBarColor(android.graphics.Color.BLACK)
    options.setToolbarTitle("Crop image")
    // Takes the theme's colorPrimary, or the AppAppearance default for the current dark setting
    // when that attribute has no color.
    options.setActiveControlsWidgetColor(
        MaterialColors.getColor(
            this,
            R.attr.colorPrimary,
            AppAppearance.defaultPrimary(this, AppAppearance.dark(this))
        )
    )
    options.setFreeStyleCropEnabled(true)
    if (cropWallpaper) {
        // Wallpaper crops request a 9:16 portrait ratio.
        options.withAspectRatio(9f, 16f)
    }
    val file = File(cacheDir, "${UUID.randomUUID()}.jpg")
    val destination = Uri.fromFile(file)
    val uCrop = UCrop.of(uri, destination)
    uCrop.withOptions(options)
    return uCrop.getIntent(this)
}

fun Context.getCacheSize(): String {
    // Integer division drops the fraction, so 3,000,000 gives "2 MB" and anything under 1,048,576
    // gives "0 MB".
    return "${FileUtil.getFolderSize(cacheDir).div(1024 * 1024)} MB"
}

/**
 * JvmName gives Java callers a distinct top-level name for this overload.
 */
@JvmName("showMessageIn")
fun showMessage(context: Context, message: String) = context.showMessage(message)
