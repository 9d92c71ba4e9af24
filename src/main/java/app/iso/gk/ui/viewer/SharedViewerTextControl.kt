/*
 * Abstract base for viewer controls drawn by Compose: subclasses supply the content and read
 * controlEnabled, which mirrors the View enabled flag through Compose state, so a setEnabled call
 * recomposes them. The view is not reported to accessibility and ignores clicks while disabled.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

abstract class SharedViewerTextControl constructor(
  context: Context,
  attrs: AttributeSet?,
) : AbstractComposeView(context, attrs) {
  private var available: MutableState<Boolean>? = mutableStateOf(isEnabled)

  init {
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
  }

  protected val controlEnabled: Boolean get() = available?.value == true

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    available?.value = enabled
  }

  override fun performClick(): Boolean = isEnabled && super.performClick()
}
