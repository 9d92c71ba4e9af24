/*
 * Builds a two-card action row for an organizer screen, with an expandable list of
 * background-check intervals beneath it. OrganizerActions holds the only local state, whether that
 * list is open, and passes each card's click handler to OrganizerActionCard, which draws an
 * outlined button with an icon slot and a title. Choosing an interval calls onSchedule with its
 * minutes value, and the list closes only when that callback returns true, so a rejected choice
 * leaves it open. The minutes argument is never changed here; it only drives the card title and
 * which interval is marked selected.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Action strip with an add card and a background-check card. When automatic checks are allowed,
 * the background-check card toggles the inline frequency choices; otherwise it calls onRestricted.
 */
@Composable
fun OrganizerActions(
    minutes: Int,
    automaticAllowed: Boolean,
    onAdd: () -> Unit,
    onRestricted: () -> Unit,
    onSchedule: (Int) -> Boolean,
    addIcon: @Composable () -> Unit,
    scheduleIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    // rememberSaveable keeps the open flag through recomposition and saved-state restoration, such
    // as a configuration change; it starts closed.
    var scheduleOpen by rememberSaveable { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme

    // A local function, so it reads the current automaticAllowed on each click; the second card
    // receives it as ::toggleSchedule.
    fun toggleSchedule() {
        if (automaticAllowed) scheduleOpen = !scheduleOpen else onRestricted()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // IntrinsicSize.Min height, combined with fillMaxHeight on each card, makes both cards as
        // tall as the taller one, for example when the schedule title spans two lines.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OrganizerActionCard(
                title = "Add rule",
                description = "Add rule",
                action = onAdd,
                icon = addIcon,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                textStyle = textStyle,
            )
            // The title picks one of three texts: with automaticAllowed true and minutes 30 it
            // reads "Background checks\nEvery 30 minutes", and the newline splits it over two
            // lines.
            OrganizerActionCard(
                title = when {
                    // The restriction is checked first, so while automatic checks are not allowed
                    // the Pro label shows whatever minutes holds.
                    !automaticAllowed -> "Automatic checks · Pro"
                    minutes == 0 -> "Background checks\nOff"
                    else -> "Background checks\nEvery $minutes minutes"
                },
                description = "Background checks",
                action = ::toggleSchedule,
                icon = scheduleIcon,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                textStyle = textStyle,
            )
        }
        // automaticAllowed is tested again because scheduleOpen can still be true from before it
        // became false; the list then hides without the flag being reset.
        if (scheduleOpen && automaticAllowed) {
            // Fixed choices in minutes, with 0 meaning off; each button is marked selected when
            // its value equals minutes, so a minutes value outside this list marks none.
            listOf(0, 15, 30, 60).forEach { value ->
                OutlinedButton(
                    onClick = {
                        if (onSchedule(value)) scheduleOpen = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .semantics(mergeDescendants = false) { selected = minutes == value },
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Text(
                        if (value == 0) "Off" else "Every $value minutes",
                        style = textStyle.copy(color = colors.primary),
                    )
                }
            }
        }
    }
}

/**
 * A shared card for both actions: description is set as the button's contentDescription, while
 * title is the visible text.
 */
@Composable
fun OrganizerActionCard(
    title: String,
    description: String,
    action: () -> Unit,
    modifier: Modifier,
    icon: @Composable () -> Unit,
    textStyle: TextStyle,
) {
    val colors = MaterialTheme.colorScheme
    OutlinedButton(
        onClick = action,
        modifier = modifier.heightIn(min = 80.dp).semantics(mergeDescendants = false) {
            // Because description is separate from title, the schedule card's spoken label stays
            // "Background checks" while its visible title changes.
            contentDescription = description
        },
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.surfaceContainer,
            contentColor = colors.primary,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 26dp box centers icons of differing sizes, so titles line up across both
            // cards.
            Box(modifier = Modifier.size(26.dp), contentAlignment = Alignment.Center) { icon() }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title the width left after the icon and spacer, so a long title
            // wraps instead of widening the row.
            Text(title, style = textStyle.copy(color = colors.primary), modifier = Modifier.weight(1f))
        }
    }
}
