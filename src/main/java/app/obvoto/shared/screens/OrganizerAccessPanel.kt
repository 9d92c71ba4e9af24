/*
 * Builds a titled access panel with two equal action cards side by side, an optional full-width
 * grant card, and up to two lines of trailing text. The panel holds no state: it only passes the
 * caller's handlers, icons and styles to OrganizerActionCard. Whether the grant card and each text
 * line appear depends only on the arguments.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The two style defaults read MaterialTheme typography, so they follow the theme in effect where
 * the panel is called.
 */
@Composable
fun OrganizerAccessPanel(
    allowance: String,
    detail: String,
    onNotifications: () -> Unit,
    onFolders: () -> Unit,
    notificationIcon: @Composable () -> Unit,
    folderIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    folderLabel: String = "All files access",
    notificationLabel: String = "Move notifications",
    onGrant: (() -> Unit)? = null,
    grantIcon: @Composable () -> Unit = {},
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    buttonStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Each Text keeps the caller's textStyle but replaces its font size (18, 13 or 12 sp), so
        // the title and text lines keep their size order.
        Text(
            "Access & notifications",
            modifier = Modifier.padding(vertical = 8.dp),
            style = textStyle.copy(fontSize = 18.sp),
        )
        // The IntrinsicSize.Min height, together with fillMaxHeight on both cards, gives the row
        // its cards' intrinsic height and stretches each card to it, so the two match even if one
        // label wraps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With weight(1f) on each card, the width left after the 10 dp gap is split evenly: a
            // 330 dp row gives each card 160 dp.
            OrganizerActionCard(
                notificationLabel,
                notificationLabel,
                onNotifications,
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                notificationIcon,
                buttonStyle,
            )
            OrganizerActionCard(
                folderLabel,
                folderLabel,
                onFolders,
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                folderIcon,
                buttonStyle,
            )
        }
        // A null onGrant leaves the grant card out, and no space is kept for it.
        if (onGrant != null) {
            OrganizerActionCard(
                "Grant folder access",
                "Grant folder access",
                onGrant,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                grantIcon,
                buttonStyle,
            )
        }
        // With isNotBlank, a whitespace-only string such as "  " is skipped like an empty one, so
        // no padded blank line shows.
        if (allowance.isNotBlank()) {
            Text(
                allowance,
                modifier = Modifier.padding(vertical = 8.dp),
                style = textStyle.copy(fontSize = 13.sp),
            )
        }
        if (detail.isNotBlank()) {
            Text(
                detail,
                modifier = Modifier.padding(vertical = 8.dp),
                style = textStyle.copy(fontSize = 12.sp),
            )
        }
    }
}
