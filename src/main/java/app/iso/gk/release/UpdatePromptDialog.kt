/*
 * Dialog holding the Compose state that enables or disables the prompt's update action while it
 * stays shown.
 */
package app.iso.gk.release

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class UpdatePromptDialog(activity: ComponentActivity) : Dialog(activity) {
    var updateEnabled by mutableStateOf(true)
}
