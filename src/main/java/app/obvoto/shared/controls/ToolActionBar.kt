/*
 * Draws a full-width row of tool buttons, each a caller-drawn icon above a one-line label. Tapping
 * a button passes its key to onAction. Disabled entries still draw but ignore clicks, and the icon
 * slot gets the enabled flag so the caller can style it. The bar keeps no state; the caller owns
 * the list and both callbacks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An empty list still leaves a row at least 68dp tall. Duplicate keys draw separate buttons that
 * report the same key.
 */
@Composable
fun ToolActionBar(
    actions: List<ToolAction>,
    onAction: (String) -> Unit,
    modifier: Modifier = Modifier,
    labelStyle: TextStyle = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
    icon: @Composable (key: String, enabled: Boolean) -> Unit,
) {
    // 直接 Row + weight 自動等分（沒 scroll container 干預）：按鈕等分螢幕寬度，
    // 透過 semantics(mergeDescendants = true) 把 icon + label 合併為單一 accessibility node，
    // 避免 system 把 icon 當獨立抓手。
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because every button has weight 1f, the width is shared equally. For example, four
        // actions on a 360dp row leave (360 − 16) / 4 = 86dp each.
        actions.forEach { action ->
            val actionModifier = Modifier
                .weight(1f)
                .heightIn(min = 60.dp)  // 整按鈕 ≥ 60dp 可觸 (icon + label)
                .clickable(
                    enabled = action.enabled,
                    role = Role.Button,
                    onClick = { onAction(action.key) },
                )
                .semantics(mergeDescendants = true) {
                    // The label doubles as the merged node's description, so icon and text are
                    // announced once, as one button.
                    contentDescription = action.label
                }
            Column(
                modifier = actionModifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 40dp height keeps labels level even when icons differ in size.
                Box(
                    modifier = Modifier.height(40.dp),  // icon 固定高 40
                    contentAlignment = Alignment.Center,
                ) {
                    icon(action.key, action.enabled)
                }
                // With maxLines = 1, long labels are cut rather than wrapped, so no button grows
                // taller than its neighbours.
                Text(
                    text = action.label,
                    maxLines = 1,
                    style = labelStyle,
                )
            }
        }
    }
}

/**
 * enabled defaults to true, so callers pass it only to disable an action.
 */
data class ToolAction(val key: String, val label: String, val enabled: Boolean = true)
