/*
 * Restores an empty folder, first asking the recovery layer off the main thread for a pending
 * review of it. With no review, the folder goes straight to RecycleAlbums.removeEmpty. Otherwise a
 * bottom sheet asks the user to confirm, and only on acceptance are the current settings kept. The
 * dialog function suspends until exactly one outcome resumes it: accept gives true, and any other
 * dismissal gives false.
 */
package app.iso.gk.utils

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.obvoto.shared.screens.FolderRestoreReview
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun restoreEmptyFolderWithReview(activity: FragmentActivity, id: String): Boolean {
    val app = activity.applicationContext
    val review = withContext(Dispatchers.IO) {
        EmptyFolderRestoreRecovery.review(app, id)
    }
    // A null review needs no confirmation, so removeEmpty's result is returned as is.
    if (review == null) {
        return withContext(Dispatchers.IO) {
            RecycleAlbums.removeEmpty(app, id, true)
        }
    }
    // Declining returns false before keepCurrentSettings runs, so the review is left untouched.
    if (!confirmEmptyFolderRestoreReview(activity, review.path)) return false
    withContext(Dispatchers.IO) {
        EmptyFolderRestoreRecovery.keepCurrentSettings(app, review)
    }
    return true
}

suspend fun confirmEmptyFolderRestoreReview(activity: FragmentActivity, path: String): Boolean {
    // The dialog must be built on the main thread, and immediate skips a redispatch when the
    // caller is already there.
    return withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine { continuation ->
            val dialog = BottomSheetDialog(activity)
            val ui = GroupedMenuUi(activity)
            // Corner radius of a default 48dp-high Material button, reused for the review's buttons.
            val bottomCornerSize = MaterialButton(activity)
                .shapeAppearanceModel
                .topLeftCornerSize
                .getCornerSize(RectF(0f, 0f, 48f * activity.resources.displayMetrics.density, 48f * activity.resources.displayMetrics.density))
            // The corner size comes out in pixels and is turned back into dp below through
            // LocalDensity. For example, at density 2 the sample rect is 96 by 96 px.
            ui.column.addView(
                ComposeView(activity).apply {
                    // The composition is released once the dialog's window detaches it.
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                    setContent {
                        SharedAndroidTheme(this) {
                            FolderRestoreReview(
                                title = activity.getString(R.string.finish_folder_restore),
                                explanation = activity.getString(R.string.finish_folder_restore_explanation, path),
                                acceptLabel = activity.getString(R.string.finish_folder_restore_keep_settings),
                                cancelLabel = activity.getString(android.R.string.cancel),
                                onAccept = remember(continuation, dialog) {
                                    {
                                        // Accept resumes with true before dismissing. The dismiss
                                        // listener then finds the continuation inactive and skips
                                        // resume(false), because a second resume would throw.
                                        if (continuation.isActive) continuation.resume(true)
                                        dialog.dismiss()
                                    }
                                },
                                onDismiss = remember(dialog) { dialog::dismiss },
                                closeIcon = { Icon(Icons.Outlined.Info, contentDescription = null) },
                                titleStyle = MaterialTheme.typography.headlineSmall.copy(
                                    fontSize = 22.sp,
                                ),
                                buttonShape = RoundedCornerShape(with(LocalDensity.current) { bottomCornerSize.toDp() }),
                            )
                        }
                    }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            dialog.setContentView(ui.scroll)
            // Cancel, back or any other dismissal that accept did not trigger resolves to false
            // here.
            dialog.setOnDismissListener {
                if (continuation.isActive) continuation.resume(false)
            }
            // The cancellation handler may run off the main thread, so dismissal is posted to the
            // main looper.
            continuation.invokeOnCancellation {
                Handler(Looper.getMainLooper()).post { dialog.dismiss() }
            }
            // Shown only after both listeners are attached, so no dismissal can go unobserved.
            dialog.show()
        }
    }
}
