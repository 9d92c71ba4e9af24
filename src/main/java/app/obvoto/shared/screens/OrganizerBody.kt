/*
 * Builds one scrolling column from the caller's slots and rules: the actions slot, a heading, an
 * empty-state message or one card per rule, then the access slot. Each card's callbacks are bound
 * to that rule's id, so callers only ever receive ids.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Lazy list of organizer rule cards between the [actions] and [access] slots. */
@Composable
fun OrganizerBody(
    rules: List<OrganizerRuleCardState>,
    onEnabled: (String, Boolean) -> Unit,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
    onRun: (String) -> Unit,
    actions: @Composable () -> Unit,
    access: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    preview: (@Composable (OrganizerRuleCardState) -> Unit)? = null,
) {
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // Slot items use fixed string keys, while rule keys carry a "rule:" prefix so they cannot
        // clash with these.
        item("actions") { actions() }
        item("heading") { OrganizerRulesHeading(style = textStyle) }
        // The heading stays visible even when there are no rules; only the placeholder is added.
        if (rules.isEmpty()) item("empty") { OrganizerEmptyRules(style = textStyle) }
        // Rule ids must be unique, since duplicate lazy keys make the list throw. The optional
        // preview is wrapped so the card gets a no-argument composable already bound to its rule.
        items(
            rules,
            key = { "rule:${it.id}" },
        ) { rule ->
            OrganizerRuleCard(
                rule,
                { checked -> onEnabled(rule.id, checked) },
                { onEdit(rule.id) },
                { onRemove(rule.id) },
                { onRun(rule.id) },
                Modifier.padding(top = 12.dp, bottom = 8.dp),
                textStyle,
                toggleStyle,
                preview?.let { show -> { show(rule) } },
            )
        }
        // Access comes after every rule card, so it is reached only by scrolling past the list.
        item("access") { access() }
    }
}
