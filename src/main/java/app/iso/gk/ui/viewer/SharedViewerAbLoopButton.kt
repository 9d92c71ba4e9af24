/*
 * Compose-backed A-B loop toggle whose active look follows the View's selected state. setSelected
 * copies each change into snapshot state so Content recomposes, and taps go back through
 * performClick so the View's own click handling sees them.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.ViewerAbLoopButton

internal class SharedViewerAbLoopButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
) : SharedViewerTextControl(context, attrs) {

    // Still null if setSelected is called while the superclass constructor runs.
    private var active: MutableState<Boolean>? = mutableStateOf(isSelected)

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        active?.value = selected
    }

    @Composable override fun Content() {
        SharedAndroidTheme(this) {
            // The == true check treats a missing state as inactive.
            ViewerAbLoopButton(active?.value == true, remember(this) { { performClick() } },
                Modifier.fillMaxSize(), enabled = controlEnabled,
                activeTint = MaterialTheme.colorScheme.primary)
        }
    }
}
