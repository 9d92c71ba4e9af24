/*
 * Quick Share screens get a shared frame, header and action button from these composables.
 * QuickSharePage stacks a fixed-height header slot, the section tabs, a scrolling body and a
 * bottom bar, and a swipe over the whole column moves to the neighbouring tab. The body shows an
 * optional message, then an optional progress bar, then the caller's content. QuickShareHeader is
 * meant for the header slot, and QuickShareAction buttons go into the body.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

/** Ordered Quick Share sections. */
val quickShareTabs: List<String> = listOf("Share", "History", "Settings")

/** Shared frame for Quick Share's header, section tabs and scrolling page body. */
@Composable
fun QuickSharePage(
    header: @Composable () -> Unit,
    page: String,
    onPageChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    message: String? = null,
    active: Boolean = false,
    completed: Int = 0,
    total: Int = 0,
    messageStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The swipe works on positions in quickShareTabs and maps them back to names, so onPageChange
    // gets the same strings that SectionTabs passes.
    Column(modifier.fillMaxSize().adjacentTabSwipe(
        quickShareTabs.indexOf(page),
        quickShareTabs.size,
    ) { onPageChange(quickShareTabs[it]) }) {
        // The 56dp box gives the header a fixed height, and QuickShareHeader fills it with
        // fillMaxSize.
        Box(Modifier.fillMaxWidth().height(56.dp)) { header() }
        // Tab taps and swipes both report the tab name through the same onPageChange callback.
        SectionTabs(quickShareTabs, page, onPageChange)
        // Weight(1f) gives the body all the height left between the tabs and bottomBar. Only this
        // part scrolls, so bottomBar stays below it.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            // A null message draws nothing.
            if (message != null) {
                Text(message, style = messageStyle)
            }
            // The progress row appears only while active is true, whatever completed and total
            // hold.
            if (active) {
                Box(Modifier.fillMaxWidth().height(24.dp), Alignment.Center) {
                    // The same description is used by both progress bar variants, so screen
                    // readers announce either one the same way.
                    val indicatorModifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Quick Share transfer progress" }
                    // A zero or negative total shows an indeterminate bar instead of dividing by
                    // it.
                    if (total <= 0) {
                        LinearProgressIndicator(modifier = indicatorModifier)
                    } else {
                        // The fraction is clamped to 0..1. For example, 3 of 4 gives 0.75, while 5
                        // of 4 gives 1.0 and -1 of 4 gives 0.0.
                        LinearProgressIndicator(
                            progress = { (completed.toFloat() / total).coerceIn(0f, 1f) },
                            modifier = indicatorModifier,
                        )
                    }
                }
            }
            // Caller content comes after the message and progress bar, in the same scrolling
            // column.
            content()
        }
        bottomBar()
    }
}

/** Quick Share header with a back action and an overflow action. */
@Composable
fun QuickShareHeader(
    onBack: () -> Unit,
    overflowLabel: String,
    onOverflow: () -> Unit,
    backIcon: @Composable () -> Unit,
    overflowIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    horizontalPadding: Dp = 0.dp,
    titleInset: Dp = 0.dp,
) {
    // The titleInset spacer adds space between the back action and the title. The default of 0.dp
    // adds none.
    ScreenHeader(
        title = "Quick Share",
        titleStyle = titleStyle,
        modifier = Modifier.fillMaxSize().padding(horizontal = horizontalPadding),
        navigation = {
            HeaderAction("Back", onBack, icon = backIcon)
            Spacer(Modifier.width(titleInset))
        },
        actions = {
            HeaderAction(overflowLabel, onOverflow, icon = overflowIcon)
        },
    )
}

/** Full-width outlined action button. */
@Composable
fun QuickShareAction(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // The top padding keeps stacked actions 8dp apart.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Text(label) }
}
