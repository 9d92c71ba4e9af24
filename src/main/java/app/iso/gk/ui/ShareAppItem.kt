/*
 * Draws one row of a lazy list of shareable apps. The row is a full-width text button labelled
 * with the app's label. Its click action is built from the activity and the app at the given
 * index.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ShareAppItem(
    private val items: List<ShareableAndroidApp>,
    private val activity: QuickSendActivity,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        itemIndex: Int,
    ) {
        val app = items[itemIndex]
        val modifier = Modifier.fillMaxWidth()
        val activity = activity
        // remember is keyed on the activity and the app, so the click action is rebuilt only when
        // either of them changes.
        val onClick = remember(activity, app) { ShareAppAction(activity, app) }
        TextButton(onClick = onClick, modifier = modifier) {
            Text(text = app.label, modifier = Modifier.fillMaxWidth())
        }
    }
}
