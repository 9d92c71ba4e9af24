/*
 * A Compose page with two switches, one for scanning after a move and one after a copy, both
 * stored through TransferAutomation. Each switch starts from the saved value and writes through to
 * storage when toggled.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.TransferAutomation
import app.obvoto.shared.screens.AutoDuplicateScanContent

/** The "Auto Duplicate Scan" tab of the automations page: scan after a move and after a copy. */
class AutoDuplicateScanPage : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        ComposeView(inflater.context).apply {
            // The composition is released with the view tree's lifecycle.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                    // remember reads the saved flag once when the composition starts; after that
                    // the local state is the source for the switch.
                    var move by remember { mutableStateOf(TransferAutomation.enabled(context, false)) }
                    var copy by remember { mutableStateOf(TransferAutomation.enabled(context, true)) }
                    AutoDuplicateScanContent(move, copy, { isCopy, checked ->
                        TransferAutomation.setEnabled(context, isCopy, checked)
                        if (isCopy) copy = checked else move = checked
                    }, Modifier.padding(16.dp), showTitle = false)
                }
            }
        }
}
