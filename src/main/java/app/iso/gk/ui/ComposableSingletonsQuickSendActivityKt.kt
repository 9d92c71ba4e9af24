/*
 * Supplies the quick send screen's fixed UI pieces as single shared composable lambdas: button and
 * title text, a thumbnail wrapper for history files, a check mark, and an icon per share source.
 * The last two take the theme's primary color when they compose, so they follow theme changes.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import app.iso.gk.R
import app.obvoto.shared.screens.QuickShareHistoryFile
import app.obvoto.shared.screens.QuickShareSource

internal object ComposableSingletonsQuickSendActivityKt {
  @JvmField
  internal val cancelButtonContent: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "Cancel")
  }

  @JvmField
  internal val chooseAppTitle: @Composable () -> Unit = @Composable() {
    Text(text = "Choose an app to share")
  }

  /**
   * Takes the file as a parameter and only forwards it to QuickShareHistoryThumbnail, so one
   * lambda serves every history item.
   */
  @JvmField
  internal val historyFileThumbnail: @Composable (QuickShareHistoryFile) -> Unit = @Composable() { file ->
    QuickShareHistoryThumbnail(file)
  }

  @JvmField
  internal val checkIcon: @Composable () -> Unit = @Composable() {
    // fillMaxSize makes the check take whatever size the caller's container gives it.
    Icon(
      painter = painterResource(R.drawable.ic_check),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * Maps each source to its own drawable; for example MEDIA shows the photo library icon. Size and
   * placement come entirely from the modifier the caller passes in.
   */
  @JvmField
  internal val sourceIcon: @Composable (QuickShareSource, Modifier) -> Unit = @Composable() { source, modifier ->
    Icon(
      painter = painterResource(
        when (source) {
          QuickShareSource.FILE -> R.drawable.ic_file_text
          QuickShareSource.MEDIA -> R.drawable.ic_photo_library
          QuickShareSource.PASTE -> R.drawable.ic_copy_media
          QuickShareSource.TEXT -> R.drawable.ic_text_fields
          QuickShareSource.FOLDER -> R.drawable.ic_files_folder
          QuickShareSource.APP -> R.drawable.ic_grid_view
        },
      ),
      contentDescription = null,
      modifier = modifier,
      tint = MaterialTheme.colorScheme.primary,
    )
  }
}
