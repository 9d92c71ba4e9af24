/*
 * Builds the Compose pieces that show a sync device: its name, optional colored outline badges,
 * detail text and status actions. syncDeviceIdentityBadges turns three flags into the badge list
 * that SyncDeviceIdentity and SyncConnectedDeviceRow draw through the shared private
 * IdentityBadge. SyncDeviceRowLayout is a generic artwork, identity and actions row in which the
 * identity slot takes the leftover width. syncPairedDeviceSummary joins status parts into one line
 * separated by middle dots, and SyncPeerSwitch gives a toggle a spoken label built from the peer
 * name.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The list keeps a fixed order (Secure Folder, Work Profile, Dev) and holds only the flags that
 * are true, so work and dev true yields two badges in that order, and all false yields an empty
 * list.
 */
fun syncDeviceIdentityBadges(
    secure: Boolean,
    work: Boolean,
    dev: Boolean,
    secureColor: Color,
    workColor: Color,
    devColor: Color,
): List<SyncIdentityBadge> = buildList {
    if (secure) add(SyncIdentityBadge("Secure Folder", secureColor))
    if (work) add(SyncIdentityBadge("Work Profile", workColor))
    if (dev) add(SyncIdentityBadge("Dev", devColor))
}

@Composable
fun SyncDeviceIdentity(
    name: String,
    detail: String,
    nameStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    badges: List<SyncIdentityBadge> = emptyList(),
    detailTop: Dp = 4.dp,
    nameMaxLines: Int = 2,
    detailMaxLines: Int = Int.MAX_VALUE,
    badgesAfterDetail: Boolean = false,
    nameAction: (@Composable () -> Unit)? = null,
    inlineNameAction: (@Composable () -> Unit)? = null,
) {
    // The name row always comes first. When badgesAfterDetail is true, the detail comes next and
    // then the badges. When it is false, the badges come before the detail. Each badge sits on its
    // own line of this Column.
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without an inline action, weight(1f) makes the name fill all leftover width, which
            // pushes nameAction to the row's end.
            if (inlineNameAction == null) {
                BasicText(
                    name,
                    Modifier.weight(1f),
                    style = nameStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = nameMaxLines,
                )
            } else {
                // This inner row takes the leftover width. Because the name uses fill = false, it
                // shrinks to its text and the inline action follows right after it with a 6.dp
                // gap. A long name still ellipsizes so the action stays visible.
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        name,
                        Modifier.weight(1f, fill = false),
                        style = nameStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = nameMaxLines,
                    )
                    inlineNameAction()
                }
            }
            nameAction?.invoke()
        }
        if (badgesAfterDetail) {
            SyncDeviceIdentityDetail(detail, detailTop, detailStyle, detailMaxLines)
        }
        // Badges reuse detailStyle, with only the color replaced by each badge's color, and sit
        // 2.dp below the previous element.
        badges.forEach { badge -> IdentityBadge(badge, detailStyle, Modifier.padding(top = 2.dp)) }
        if (!badgesAfterDetail) {
            SyncDeviceIdentityDetail(detail, detailTop, detailStyle, detailMaxLines)
        }
    }
}

@Composable
private fun SyncDeviceIdentityDetail(
    text: String,
    top: Dp,
    style: TextStyle,
    maxLines: Int,
) {
    // An empty detail emits nothing, so its top padding leaves no gap either.
    if (text.isNotEmpty()) {
        BasicText(
            text,
            Modifier.padding(top = top),
            style,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

@Composable
private fun IdentityBadge(
    badge: SyncIdentityBadge,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // The border is applied before the padding, so the 6.dp by 3.dp inset falls inside the rounded
    // outline.
    BasicText(
        badge.label,
        modifier
            .border(1.dp, badge.color, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        style = style.copy(color = badge.color),
        maxLines = 1,
    )
}

@Composable
fun SyncDeviceRowLayout(
    modifier: Modifier = Modifier,
    identityStart: Dp = 10.dp,
    artwork: @Composable () -> Unit,
    identity: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // The artwork and actions keep their own sizes. The weighted Box between them absorbs the
    // remaining width, starting identityStart after the artwork.
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        artwork()
        Box(Modifier.weight(1f).padding(start = identityStart)) {
            identity()
        }
        actions()
    }
}

@Composable
fun SyncConnectedDeviceRow(
    name: String,
    detail: String,
    nameStyle: TextStyle,
    detailStyle: TextStyle,
    online: Boolean,
    checking: Boolean,
    statusLabel: String,
    refreshLabel: String,
    onRefresh: () -> Unit,
    artwork: @Composable () -> Unit,
    refreshIcon: @Composable () -> Unit,
    statusIcon: @Composable (Color) -> Unit,
    modifier: Modifier = Modifier,
    badges: List<SyncIdentityBadge> = emptyList(),
    feedback: String? = null,
    nameAction: (@Composable () -> Unit)? = null,
    indicatorModifier: Modifier = Modifier,
    identityDetails: @Composable () -> Unit = {},
    beforeRefresh: @Composable () -> Unit = {},
    trailingActions: @Composable () -> Unit = {},
) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            artwork()
            val nameModifier = Modifier.weight(1f).padding(start = 10.dp)
            // With zero or one badge, the name and badge share a single line, and the shrinking
            // name ellipsizes before the badge is pushed out. With two or more badges, FlowRow
            // lets them wrap onto further lines.
            if (badges.size <= 1) {
                Row(
                    nameModifier,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        name,
                        Modifier.weight(1f, fill = false),
                        style = nameStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    badges.firstOrNull()?.let { badge -> IdentityBadge(badge, detailStyle) }
                }
            } else {
                FlowRow(
                    nameModifier,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    BasicText(
                        name,
                        Modifier.align(Alignment.CenterVertically),
                        style = nameStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    badges.forEach { badge ->
                        IdentityBadge(badge, detailStyle, Modifier.align(Alignment.CenterVertically))
                    }
                }
            }
            // Everything from nameAction through trailingActions follows the weighted name area in
            // this order, so it stays pinned to the right.
            nameAction?.invoke()
            beforeRefresh()
            SyncDeviceConnectionActions(
                online,
                checking,
                statusLabel,
                refreshLabel,
                onRefresh,
                refreshIcon,
                statusIcon,
                indicatorModifier,
            )
            trailingActions()
        }
        // Unlike SyncDeviceIdentity, this detail text has no line limit or ellipsis.
        if (detail.isNotEmpty()) BasicText(detail, Modifier.padding(top = 4.dp), detailStyle)
        // Only null hides the feedback, so an empty string still adds its 4.dp top padding.
        if (feedback != null) {
            SyncConnectionFeedback(feedback, detailStyle, Modifier.padding(top = 4.dp))
        }
        identityDetails()
    }
}

@Composable
fun SyncPeerSwitch(
    name: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Switch(
        checked,
        onChange,
        Modifier.semantics(mergeDescendants = false) {
            contentDescription = "Sync with $name"
        },
        enabled = enabled,
    )
}

fun syncPairedDeviceSummary(
    connection: String,
    folderCount: Int,
    unpairPending: Boolean,
    managedByCloud: Boolean = false,
    showSyncDisabled: Boolean = false,
): String = buildList {
    // Only a pending unpair lets "sync disabled" appear. For example, unpairPending and
    // showSyncDisabled true, connection "Online" and 3 folders give "Unpair pending · sync
    // disabled · Online · 3 folders".
    if (unpairPending) {
        add("Unpair pending")
        if (showSyncDisabled) add("sync disabled")
    }
    add(connection)
    // The cloud note always sits between the connection text and the folder count.
    if (managedByCloud) add("Managed by Cloud")
    add("$folderCount folders")
}.joinToString(" \u00B7 ")
