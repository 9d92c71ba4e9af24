/*
 * Renders the device-sync help panel as an accordion whose state lives entirely with the caller.
 * The expandedSection and expandedPrompt parameters choose what is open, and taps only report the
 * next value through onSectionChange or onPromptChange. Each row sends either its own key or null,
 * so at most one section and one prompt are open at a time. Prompt copying is passed to onCopy
 * through a SyncPairCommandButton.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading

@Composable
fun SyncAboutContent(
    guide: String,
    titleStyle: TextStyle,
    detailStyle: TextStyle = titleStyle,
    commandStyle: TextStyle = titleStyle,
    divider: Color = Color.Transparent,
    expandedSection: SyncAboutSection? = null,
    onSectionChange: ((SyncAboutSection?) -> Unit)? = null,
    prompts: List<SyncSetupPrompt> = emptyList(),
    expandedPrompt: String? = null,
    onPromptChange: (String?) -> Unit = {},
    onCopy: (SyncSetupPrompt) -> Unit = {}
) = Column(Modifier.fillMaxWidth()) {
    // Without a section callback only the plain guide text is shown.
    if (onSectionChange == null) {
        BasicText(guide, style = titleStyle)
        // Returning from the Column lambda skips the heading and the section rows entirely.
        return@Column
    }
    SettingsSectionHeading("ABOUT DEVICE SYNC", commandStyle)
    // With no prompts only GUIDE is listed, so ASSISTED_SETUP stays hidden even if expandedSection
    // names it.
    val visibleSections = if (prompts.isEmpty()) listOf(SyncAboutSection.GUIDE) else SyncAboutSection.entries
    visibleSections.forEach { section ->
        val expanded = expandedSection == section
        // Tapping the open section sends null to collapse it. Tapping another section sends that
        // section, which replaces the open one because the caller holds a single value.
        SettingsActionRow(
            section.title, if (expanded) "Collapse" else "Expand", titleStyle, detailStyle,
            detailStyle.color, divider, false, false,
            onClick = { onSectionChange?.invoke(if (expanded) null else section) }
        )
        if (expanded) when (section) {
            SyncAboutSection.GUIDE -> BasicText(guide, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = titleStyle)
            SyncAboutSection.ASSISTED_SETUP -> {
                BasicText("Give your agent these instructions. Device-control tools are optional: it can guide you manually. " +
                    "Never include passwords or live pairing secrets.", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = titleStyle)
                prompts.forEach { prompt ->
                    val promptExpanded = expandedPrompt == prompt.id
                    SettingsActionRow(
                        prompt.title, if (promptExpanded) "Collapse" else "Read or copy prompt",
                        titleStyle, detailStyle, detailStyle.color, divider,
                        false, false, onClick = { onPromptChange(if (promptExpanded) null else prompt.id) }
                    )
                    if (promptExpanded) {
                        SelectionContainer(Modifier.padding(16.dp)) { BasicText(prompt.instructions, style = titleStyle) }
                        // This button does not copy anything itself: onCopy receives the whole
                        // prompt and does the copying.
                        SyncPairCommandButton(SyncPairCommand("Copy prompt") { onCopy(prompt) }, commandStyle)
                    }
                }
            }
        }
    }
}
