/*
 * Hosts a Compose selection badge in a FrameLayout and keeps its checked and enabled values in
 * Compose state, so setters from view code recompose it. A tap on the badge calls the view's own
 * performClick, so listeners set on the view handle it. The badge label changes with the checked
 * state.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import app.iso.gk.R
import app.obvoto.shared.controls.SelectionBadge
import com.google.android.material.color.MaterialColors

class SharedViewerSelectionButton constructor(
  context: Context,
  attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
  private val checked = mutableStateOf(false)
  /**
   * Starts from the view's enabled flag at construction, and setEnabled keeps it in step.
   */
  private var available: MutableState<Boolean>? = mutableStateOf(isEnabled)

  init {
    // The wrapping frame itself is not reported to accessibility, and the badge carries the label.
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
    addView(ComposeView(context).apply {
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent {
        SelectionBadge(
          selected = checked.value,
          primary = Color(primary),
          label = if (checked.value) "Deselect current media" else "Select current media",
          onCheckedChange = remember(this@SharedViewerSelectionButton) {
            { _: Boolean -> this@SharedViewerSelectionButton.performClick(); Unit }
          },
          enabled = available?.value == true,
          uncheckedFill = colorResource(R.color.media_selection_scrim),
          modifier = Modifier.fillMaxSize(),
        )
      }
    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  var isChecked: Boolean
    get() = checked.value
    set(value) { checked.value = value }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    available?.value = enabled
  }

  /**
   * A disabled view returns false and skips listeners, whether the tap comes from the badge or
   * from a direct call.
   */
  override fun performClick(): Boolean = isEnabled && super.performClick()
}
