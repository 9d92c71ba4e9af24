/*
 * Builds the shared layout for the sync screens: a titled header with a tab row over every
 * SyncPage.tabs entry, a frame that stacks header, status, body and footer, an optional
 * pull-to-refresh wrapper, and a scrolling column that also responds to mouse wheels. A tab change
 * leaves through onSelect as a SyncPage, whether it comes from tapping a tab or from a horizontal
 * swipe handled by syncTabSwipe. SyncPageFrame decides whether the header sits above the body or
 * is passed to the body to place itself. syncVerticalScroll hands one remembered ScrollState to
 * both the wheel handler and verticalScroll, so both move the same offset.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

import kotlinx.coroutines.launch

@Composable
internal fun Modifier.syncTabSwipe(page: SyncPage, onSelect: (SyncPage) -> Unit): Modifier {
    // If page is not in SyncPage.tabs, indexOf returns -1 and the receiver is returned unchanged,
    // so no swipe handling is attached; otherwise the swiped-to index is mapped back to the
    // SyncPage at that position.
    val current = SyncPage.tabs.indexOf(page)
    return if (current < 0) this else adjacentTabSwipe(
        index = current,
        count = SyncPage.tabs.size,
        onSelect = { onSelect(SyncPage.tabs[it]) },
    )
}

@Composable
internal fun SyncPageHeader(
    title: String,
    currentPage: SyncPage,
    titleStyle: TextStyle,
    onSelect: (SyncPage) -> Unit,
    titlePadding: Dp = 12.dp,
    tabsStyle: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
    back: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(
            title = title,
            titleStyle = titleStyle,
            titlePadding = titlePadding,
            navigation = back,
        )
        // Tabs are matched back to pages by label; a label with no matching page does nothing, and
        // if two pages share a label the first one in tabs is selected.
        SectionTabs(
            labels = SyncPage.tabs.map { it.label },
            selected = currentPage.label,
            onSelect = { label -> SyncPage.tabs.firstOrNull { it.label == label }?.let(onSelect) },
            style = tabsStyle,
            accent = accent,
        )
    }
}

@Composable
internal fun SyncPageFrame(
    page: SyncPage,
    titleStyle: TextStyle,
    onSelect: (SyncPage) -> Unit,
    back: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    inlineHeader: Boolean = false,
    titlePadding: Dp = 12.dp,
    tabsStyle: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
    status: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    body: @Composable (Modifier, @Composable () -> Unit) -> Unit,
) {
    // The header is kept as a lambda so it can either be called directly in the column or handed
    // to body, depending on inlineHeader.
    val renderHeader: @Composable () -> Unit = {
        SyncPageHeader(
            title = "Sync",
            currentPage = page,
            titleStyle = titleStyle,
            onSelect = onSelect,
            titlePadding = titlePadding,
            tabsStyle = tabsStyle,
            accent = accent,
            back = back,
        )
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Without an inline header it goes above status; the body takes all remaining height
        // through weight(1f), which keeps the footer at the bottom.
        if (!inlineHeader) renderHeader()
        status()
        // With an inline header the body places the header itself; otherwise it gets an empty slot.
        body(Modifier.weight(1f).fillMaxWidth(), if (inlineHeader) renderHeader else { {} })
        footer()
    }
}

@Composable
internal fun SyncPullToRefresh(
    page: SyncPage,
    modifier: Modifier,
    refresh: suspend () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Only DEVICES and FOLDERS get pull-to-refresh; every other page receives the caller's
    // modifier directly, with no refresh box around it.
    if (page != SyncPage.DEVICES && page != SyncPage.FOLDERS) {
        content(modifier)
        return
    }
    val scope = rememberCoroutineScope()
    // Keyed on page, so switching pages starts with a fresh refreshing flag.
    var refreshing by remember(page) { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            if (!refreshing) {
                refreshing = true
                scope.launch {
                    try {
                        refresh()
                    } finally {
                        // finally clears the spinner even when refresh throws or the coroutine is
                        // cancelled.
                        refreshing = false
                    }
                }
            }
        },
        modifier = modifier,
    ) {
        // The box already carries the caller's modifier, so content only needs to fill it.
        content(Modifier.fillMaxSize())
    }
}

@Composable
internal fun SyncScrollingPage(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    spacing: Dp = 0.dp,
    header: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier.syncVerticalScroll().padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        header()
        content()
    }
}

@Composable
internal fun Modifier.syncVerticalScroll(): Modifier {
    val state = rememberScrollState()
    return syncWheel(state).verticalScroll(state)
}

// Turns mouse-wheel events into scroll deltas on the given state, consuming them when they scrolled.
internal fun Modifier.syncWheel(state: ScrollableState): Modifier = pointerInput(state) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass lets this handler see wheel events before child composables do.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            // Only the first unconsumed change is read; if every change is already consumed, the
            // event is skipped.
            val change = event.changes.firstOrNull { !it.isConsumed } ?: continue
            val x = change.scrollDelta.x
            val y = change.scrollDelta.y
            // Use whichever axis moved more, preferring vertical on ties.
            val dy = if (kotlin.math.abs(y) >= kotlin.math.abs(x)) y else x
            // One wheel unit scrolls 48 dp, e.g. 144 px at density 3. Changes are consumed only
            // when dispatchRawDelta reports movement, so once the scroll hits its limit the wheel
            // event passes on to other handlers.
            if (dy != 0f && state.dispatchRawDelta(dy * 48.dp.toPx()) != 0f) {
                event.changes.forEach { it.consume() }
            }
        }
    }
}
