/*
 * Builds the composable pieces of a paired sync folder card and the plain strings shown inside it.
 * SyncPairedFolderCard stacks caller-supplied slots in a fixed vertical order.
 * SyncFolderEndpointRow, SyncEndpointArtwork and SyncFolderRoleIcon are building blocks for an
 * endpoint, and SyncFolderPairNotes renders a list of note strings. syncFolderPairNotes produces
 * such a list from syncFolderPairStatus plus an optional cloud handoff line, and the two
 * syncFolderHas… predicates compute flags from raw identifiers. Nothing here keeps state; every
 * value arrives through parameters.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SyncPairedFolderCard(
    source: @Composable () -> Unit,
    target: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surfaceVariant,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    spacing: Dp = 0.dp,
    sourceFile: @Composable () -> Unit = {},
    targetFile: @Composable () -> Unit = {},
    notes: @Composable () -> Unit = {},
    progress: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
) {
    // fillMaxWidth is chained after the caller's modifier, so a caller-given width bound is
    // applied first and the surface fills within it.
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = color) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // Slots render in this fixed order; the optional slots default to empty lambdas that
            // emit no layout node, so they add no spacedBy gap.
            source()
            sourceFile()
            target()
            targetFile()
            controls()
            notes()
            progress()
            actions()
        }
    }
}

internal fun syncFolderEndpointDescription(
    role: String,
    name: String,
    path: String,
    cloud: Boolean? = null,
): String {
    // A null cloud flag leaves the kind out, because listOfNotNull drops it: role "Source", name
    // "Laptop", cloud true, path "/docs" gives "Source · Laptop · Cloud · /docs", while cloud null
    // gives "Source · Laptop · /docs".
    val kind = when (cloud) {
        null -> null
        true -> "Cloud"
        false -> "Node"
    }
    return listOfNotNull(role, name, kind, path).joinToString(" · ")
}

/**
 * true maps to an up arrow and false to a down arrow.
 */
internal fun syncFolderDirectionArrow(sending: Boolean): String =
    if (sending) "↑" else "↓"

@Composable
fun SyncEndpointArtwork(
    showPreview: Boolean,
    preview: @Composable () -> Unit,
    platform: @Composable (Modifier, Boolean) -> Unit,
) {
    // With a preview, the platform slot is drawn as a corner overlay inside a 48dp box and told so
    // via true; without one it gets a plain Modifier and false.
    if (showPreview) {
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false,
        ) {
            preview()
            // Emitted after the preview, so it paints on top of it at the bottom-end corner.
            platform(Modifier.align(Alignment.BottomEnd), true)
        }
    } else {
        platform(Modifier, false)
    }
}

@Composable
fun SyncFolderEndpointRow(
    name: String,
    path: String,
    nameStyle: TextStyle,
    pathStyle: TextStyle,
    artwork: @Composable () -> Unit,
    titleActions: (@Composable () -> Unit)? = null,
    roleIcon: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    identityModifier: Modifier = Modifier,
    identityStart: Dp = 10.dp,
    badges: List<SyncIdentityBadge> = emptyList(),
    badgesAfterPath: Boolean = false,
    pathMaxLines: Int = Int.MAX_VALUE,
    accessibilityDescription: String? = null,
    identityDetails: @Composable () -> Unit = {},
) {
    // The description is attached to the identity block, not to the whole row
    val descriptionModifier = if (accessibilityDescription != null) {
        // mergeDescendants folds the identity's children into one accessibility node that reads
        // this description.
        Modifier.semantics(mergeDescendants = true) { contentDescription = accessibilityDescription }
    } else {
        Modifier
    }
    SyncDeviceRowLayout(
        modifier = modifier,
        identityStart = identityStart,
        artwork = artwork,
        identity = {
            Column(modifier = identityModifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                // titleActions is forwarded as nameAction and roleIcon as inlineNameAction, and
                // pathMaxLines limits the path passed as the detail text.
                SyncDeviceIdentity(
                    name,
                    path,
                    nameStyle,
                    pathStyle,
                    descriptionModifier,
                    badges,
                    0.dp,
                    detailMaxLines = pathMaxLines,
                    badgesAfterDetail = badgesAfterPath,
                    nameAction = titleActions,
                    inlineNameAction = roleIcon,
                )
                identityDetails()
            }
        },
        actions = {},
    )
}

@Composable
fun SyncFolderRoleIcon(
    painter: Painter,
    cloud: Boolean,
    device: String,
    folder: String,
    nameStyle: TextStyle,
    tint: Color,
    onCloud: (() -> Unit)? = null,
) {
    // The icon is sized to the name text; a font size that isn't in sp, such as Unspecified, falls
    // back to 16.sp, and at font scale 1 a 20.sp name gives a 20dp icon.
    val iconSize = with(LocalDensity.current) { (nameStyle.fontSize.takeIf { it.isSp } ?: 16.sp).toDp() }
    // Only cloud endpoints react to taps
    val cloudAction = if (cloud) onCloud else null
    Icon(
        painter = painter,
        contentDescription = when {
            // Checked first, so a tappable cloud icon announces the folder, while a cloud icon
            // without a handler announces the device.
            cloudAction != null -> "Update Cloud for $folder"
            cloud -> "Cloud device: $device"
            else -> "Node device: $device"
        },
        modifier = Modifier.size(iconSize)
            .let { if (cloudAction != null) it.clickable(role = Role.Button, onClick = cloudAction) else it },
        tint = tint,
    )
}

@Composable
fun SyncFolderPairNotes(
    notes: List<String>,
    style: TextStyle,
    verticalPadding: Dp = 0.dp,
) {
    // One text per note, each with the same vertical padding; an empty list draws nothing.
    notes.forEach {
        BasicText(
            it,
            modifier = Modifier.padding(vertical = verticalPadding),
            style = style,
        )
    }
}

internal fun syncFolderPairStatus(
    status: String?,
    waitingForEdit: Boolean = false,
    incomingEdit: Boolean = false,
    managedBy: String? = null,
): String? = when (status) {
    "declined" -> "The other device declined this folder"
    "removed" -> "Destination removed on the other device"
    "pending" -> when {
        // Inside pending, waitingForEdit wins over incomingEdit when both are set.
        waitingForEdit -> "Saved · waiting for the other device to accept the changes"
        incomingEdit -> "Review the changed folder invitation before running sync"
        else -> "Waiting for the other device to choose a destination"
    }
    else -> when {
        // Outside the known statuses, incomingEdit wins over managedBy, and a null or unknown
        // status with neither set yields null.
        incomingEdit -> "Review the changed folder invitation before running sync"
        managedBy != null -> "Managed by $managedBy"
        else -> null
    }
}

/**
 * Either non-blank value is enough; both blank or whitespace-only gives false.
 */
internal fun syncFolderHasAcceptedDestination(
    remoteId: String,
    acceptanceVersion: String,
): Boolean = remoteId.isNotBlank() || acceptanceVersion.isNotBlank()

/**
 * With status "pending" and folderId "f1" equal to acceptedDestination, a blank remoteId gives
 * true whatever requestId is, while remoteId "r2" with requestId "r1" gives false.
 */
internal fun syncFolderHasPendingEdit(
    folderId: String,
    remoteId: String,
    requestId: String,
    acceptedDestination: String,
    status: String,
): Boolean =
    status == "pending" &&
    folderId.isNotBlank() &&
    folderId == acceptedDestination &&
    (remoteId.isBlank() || requestId == remoteId)

/**
 * The list holds zero to two notes; e.g. received true, status null, incomingEdit false, peer
 * "Node A" and a pending handoff give ["Managed by Node A", "Cloud change awaiting confirmation"].
 * For a sent folder, managedBy is null and only waitingForEdit can apply.
 */
internal fun syncFolderPairNotes(
    status: String?,
    received: Boolean,
    hasAcceptedDestination: Boolean,
    incomingEdit: Boolean,
    peerName: String,
    cloudHandoffPending: Boolean,
): List<String> = listOfNotNull(
    syncFolderPairStatus(
        status,
        waitingForEdit = !received && hasAcceptedDestination,
        incomingEdit = received && incomingEdit,
        managedBy = peerName.takeIf { received },
    ),
    "Cloud change awaiting confirmation".takeIf { cloudHandoffPending },
)
