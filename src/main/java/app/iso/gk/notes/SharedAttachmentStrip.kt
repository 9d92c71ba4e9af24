/*
 * Shows note attachments through a shared Compose strip hosted in a ComposeView, so view-based
 * screens can embed it. The list lives in Compose state, so each submitList call recomposes the
 * strip. Colors, font size and typeface are read once from a hidden 13sp TextView, which makes the
 * strip match the host theme. onOpen and onRemove are read when a tap happens, so they can be
 * assigned before or after the view is attached.
 */
package app.iso.gk.notes

import android.content.Context
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.AttachmentStrip
import com.google.android.material.color.MaterialColors

/**
 * Hosts the shared [app.obvoto.shared.controls.AttachmentStrip] in a [ComposeView]
 * for note attachments. Colors and text metrics are taken from a plain [TextView]
 * so the strip matches the surrounding view-based UI.
 */
class SharedAttachmentStrip(private val c: Context) {
  /**
   * Compose snapshot state: writing it recomposes RenderContent; reads inside composition
   * subscribe to changes.
   */
  private var entries by mutableStateOf<List<NoteAttachment>>(emptyList())

  var onOpen: (NoteAttachment) -> Unit = {}
  var onRemove: (NoteAttachment) -> Unit = {}
  /**
   * Off-screen TextView used only to resolve theme text color, typeface and size; it is never
   * attached.
   */
  private val reference = TextView(c).apply { textSize = 13f }
  private val onSurfaceColor: Color = Color(reference.currentTextColor)
  private val primaryColor: Color = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))

  /**
   * The composition is created on first access and disposed when detached from the window or
   * released from a pooling container.
   */
  val view: ComposeView by lazy {
    ComposeView(c).apply {
      tag = "shared.attachment.strip"
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent { RenderContent() }
    }
  }

  fun submitList(items: List<NoteAttachment>) {
    // toList takes a copy, so later changes to the caller's mutable list do not reach the strip
    // without another submit.
    entries = items.toList()
  }

  val currentList: List<NoteAttachment>
    get() = entries

  @Composable
  fun RenderContent() {
    MaterialTheme(
      colorScheme = lightColorScheme(
        primary = primaryColor,
        onSurface = onSurfaceColor,
        onSurfaceVariant = onSurfaceColor,
      ),
    ) {
      val current = entries
      AttachmentStrip(
        entries = current,
        key = { it.id },
        name = { it.name },
        onOpen = { attachment ->
          // Resolve against the live list so a tap on a stale item reaches the
          // current attachment; ids no longer present are ignored.
          currentList.firstOrNull { it.id == attachment.id }?.let { onOpen(it) }
        },
        onRemove = { attachment ->
          currentList.firstOrNull { it.id == attachment.id }?.let { onRemove(it) }
        },
        textStyle = TextStyle(
          color = onSurfaceColor,
          fontSize = with(LocalDensity.current) {
            // textSize is in pixels, so it is converted back to sp; at density 2 with font scale
            // 1, 26px gives 13sp.
            reference.textSize.toSp()
          },
          fontFamily = FontFamily(reference.typeface),
        ),
        thumbnail = SharedAttachmentStripSingletons.thumbnail,
      )
    }
  }
}
