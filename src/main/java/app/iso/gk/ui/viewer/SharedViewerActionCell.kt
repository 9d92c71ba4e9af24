package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.compose.runtime.mutableIntStateOf

/**
 * Relative layout that mirrors its visibility into Compose state, so composables
 * reading [occupiesSpace] recompose when the visibility changes.
 */
class SharedViewerActionCell constructor(
  context: Context,
  attrs: AttributeSet?
) : RelativeLayout(context, attrs) {

  /**
   * Seeded from the view's visibility at construction, so occupiesSpace is right before any later
   * setVisibility call.
   */
  private val currentVisibility = mutableIntStateOf(visibility)

  // The state may still be null while the superclass constructor calls setVisibility.
  val occupiesSpace: Boolean
    get() = (currentVisibility?.intValue ?: visibility) != View.GONE

  /**
   * Each setVisibility call is copied into Compose state here, so composables reading
   * occupiesSpace recompose.
   */
  override fun setVisibility(value: Int) {
    super.setVisibility(value)
    currentVisibility?.intValue = value
  }
}
