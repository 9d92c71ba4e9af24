/*
 * Shows a bottom sheet of starred split-view pairs and tints the caller's star icon while the
 * sheet is open. show and showFromAction both go through showMenu and pass it a lambda that
 * applies the starred tint and returns a closure that restores the earlier tint. showMenu runs
 * that lambda, builds a BottomSheetDialog and hosts MenuContent in a ComposeView over list state
 * loaded from SplitViewBookmarks. Opening an entry checks that both files are readable, then lets
 * a ViewerPaneHost activity open it in place or starts VideoPlayerActivity with extras keyed by
 * the constants at the end.
 */
package app.iso.gk.ui.viewer

import androidx.compose.ui.res.painterResource
import androidx.compose.material3.Icon
import app.obvoto.shared.screens.StarredSplitSide
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.utils.setThumbnail
import app.obvoto.shared.screens.StarredSplitsContent
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Bottom sheet listing the starred split-view pairs.
 */
object StarredSplitsSheet {

  /**
   * A null star makes both the highlight and the restore do nothing, and a null saveCurrent
   * reaches StarredSplitsContent as a null onSave.
   */
  fun show(
    activity: FragmentActivity,
    star: ImageView? = null,
    saveCurrent: (() -> Unit)? = null
  ) {
    showMenu(activity, saveCurrent) {
      // The old tint list, which may be null, is captured before it is overwritten so the restore
      // closure puts back exactly what was there.
      val previousTint = star?.imageTintList
      star?.imageTintList = starTint(activity)
      val restoreTint: () -> Unit = {
        star?.imageTintList = previousTint
      }
      restoreTint
    }
  }

  internal fun showFromAction(activity: FragmentActivity, star: SharedViewerActionButton) {
    showMenu(activity, null) {
      val previousTint = star.imageTintList
      star.imageTintList = starTint(activity)
      val restoreTint: () -> Unit = {
        star.imageTintList = previousTint
      }
      restoreTint
    }
  }

  private fun starTint(activity: FragmentActivity) =
    ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.status_starred))

  /**
   * highlightStar is called before the dialog is built, and the closure it returns is kept for the
   * dismiss listener.
   */
  private fun showMenu(
    activity: FragmentActivity,
    saveCurrent: (() -> Unit)?,
    highlightStar: () -> (() -> Unit)
  ) {
    val restoreStarTint = highlightStar()
    val dialog = BottomSheetDialog(activity)
    // Every exit path calls dismiss: the header close action, a successful open and save all do,
    // so the star tint is restored on each of them.
    dialog.setOnDismissListener { restoreStarTint() }
    val menu = GroupedMenuUi(activity)
    menu.header("Starred items") { dialog.dismiss() }
    // The state is created outside composition so onRemove can replace its value and make the
    // sheet recompose with the new list.
    val pairs = mutableStateOf(SplitViewBookmarks.load(activity))
    menu.column.addView(ComposeView(activity).apply {
      // The composition is disposed once the view leaves the window, which ties its lifetime to
      // the dialog.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
        SharedAndroidTheme(this@apply) {
          MenuContent(saveCurrent, activity, dialog, pairs)
        }
      }
    }, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ))
    dialog.setContentView(menu.scroll)
    dialog.show()
  }

  @Composable
  private fun MenuContent(
    saveCurrent: (() -> Unit)?,
    activity: FragmentActivity,
    dialog: BottomSheetDialog,
    pairs: MutableState<List<SplitViewBookmarks.Entry>>
  ) {
    StarredSplitsContent(
      entries = pairs.value,
      names = remember { { entry: SplitViewBookmarks.Entry -> entry.left.name to entry.right.name } },
      onOpen = remember(activity, dialog) {
        { entry: SplitViewBookmarks.Entry -> openSplit(activity, dialog, entry) }
      },
      onRemove = remember(activity, pairs) {
        { entry: SplitViewBookmarks.Entry ->
          SplitViewBookmarks.remove(activity, entry)
          // The list is reloaded from storage rather than filtered in memory, so the sheet shows
          // what remove actually kept.
          pairs.value = SplitViewBookmarks.load(activity)
        }
      },
      thumbnail = { entry, side, modifier ->
        SplitThumbnail(if (side == StarredSplitSide.Left) entry.left else entry.right, modifier)
      },
      removeIcon = { Icon(painterResource(R.drawable.ic_close), contentDescription = null) },
      onSave = saveCurrent?.let { save ->
        remember(dialog, save) {
          {
            // The sheet is closed before save runs.
            dialog.dismiss()
            save()
          }
        }
      }
    )
  }

  private fun openSplit(
    activity: FragmentActivity,
    dialog: BottomSheetDialog,
    entry: SplitViewBookmarks.Entry
  ) {
    // Both files of the pair must still be readable before opening it.
    val missing = listOf(entry.left, entry.right).any { obj ->
      runCatching {
        // Opening a read descriptor tests that the file can be read. A null uri gives false, and
        // any exception is turned into false by runCatching. For example, if the left file opens
        // but the right one was deleted, any returns true, a toast is shown and the sheet stays
        // open.
        obj.uri?.let { activity.contentResolver.openAssetFileDescriptor(it, "r") }?.use { true }
          ?: false
      }.getOrDefault(false) == false
    }
    if (missing) {
      Toast.makeText(
        activity, "One of these starred media files is no longer available", Toast.LENGTH_LONG
      ).show()
      return
    }
    dialog.dismiss()
    // A hosting viewer may open the pair in place; otherwise launch the player
    // with the browser open.
    val pinnedViewer = activity as? ViewerPaneHost
    // Returns only when the activity is a ViewerPaneHost and reports that it handled the pair;
    // otherwise the player is started.
    if (pinnedViewer?.openStarredSplit(entry) == true) return
    activity.startActivity(
      android.content.Intent(activity, VideoPlayerActivity::class.java)
        .setAction(android.content.Intent.ACTION_VIEW)
        .setDataAndType(entry.left.uri, if (entry.left.isVideo) "video/*" else "image/*")
        .putExtra("MediaKey", entry.left)
        .putExtra(RIGHT, entry.right)
        .putExtra(FRACTION, entry.fraction)
        .putExtra(STACKED, entry.stacked)
        .putExtra("viewer.openBrowser", true)
    )
  }

  @Composable
  fun SplitThumbnail(obj: MediaItemObj, modifier: Modifier) {
    // Keying on uri and dateModified rebuilds the view when the file changes, so a fresh thumbnail
    // is loaded.
    key(obj.uri, obj.dateModified) {
      AndroidView(
        factory = remember(obj) {
          { ctx ->
            ImageView(ctx).apply {
              scaleType = ImageView.ScaleType.CENTER_CROP
              importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
              obj.uri?.let { uri ->
                setThumbnail(
                  uri, false, (64 * resources.displayMetrics.density).toInt(), obj.dateModified
                )
              }
            }
          }
        },
        modifier = modifier,
        onRelease = { Glide.with(it.context.applicationContext).clear(it) }
      )
    }
  }

  /** Intent extra keys for opening a split pair in the player. */
  const val RIGHT = "starredSplit.right"
  const val FRACTION = "starredSplit.fraction"
  const val STACKED = "starredSplit.stacked"
}
