/*
 * Draws a text-effects panel with three parts: a header with two buttons, a grid of radio-style
 * option tiles three to a row, and a footer. The caller owns all the state. Selection, size and
 * section come in as parameters, and every change goes back out through onSelect, onSize,
 * onSizeFinished or onClose, so the panel only shows new values after the caller passes them in.
 * The motion flag switches the title, the tile descriptions and the footer between caption
 * controls with notes and a size slider. TextEffectsAction draws both header buttons.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsSlider

// Text-effects panel: a grid of selectable options, then caption controls or a size slider.
@Composable fun TextEffectsContent(
    motion: Boolean,
    options: List<TextEffectOption>,
    selection: Int,
    textStyle: TextStyle,
    surface: Color,
    panel: Color,
    accent: Color,
    size: Float,
    section: Int,
    onSelect: (Int) -> Unit,
    onSize: (Float) -> Unit,
    onSizeFinished: () -> Unit,
    onClose: () -> Unit,
    captionControls: @Composable () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(panel, RoundedCornerShape(16.dp))
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp),
    ) {
        // The title has weight 1f, so it takes whatever width is left between the fixed 40dp and
        // 64dp buttons. The row is at least 48dp tall, which matches the buttons' height.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow and Done both call onClose, so there is no separate confirm or cancel
            // path.
            TextEffectsAction("‹", "Close text effects", 40.dp, surface, textStyle, onClose)
            BasicText(
                if (motion) "Motion" else "Style & size",
                Modifier.weight(1f).semantics { heading() },
                textStyle.copy(fontSize = 20.sp),
            )
            TextEffectsAction("Done", "Done with text effects", 64.dp, surface, textStyle, onClose)
        }
        // selectableGroup marks the tiles as one radio set for accessibility services, so
        // selecting one is announced within the group.
        Column(Modifier.fillMaxWidth().selectableGroup().padding(3.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // chunked(3) splits the options into rows of at most three. For example, seven options
            // give rows of 3, 3 and 1. An empty list draws no rows.
            options.chunked(3).forEachIndexed { row, chunk ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // index is rebuilt from row and column as row * 3 + column. For example, row
                    // 2, column 0 gives 6, which is the option's position in options. That is what
                    // onSelect receives and what selection is compared against. A selection
                    // outside the list's range highlights no tile.
                    chunk.forEachIndexed { column, option ->
                        val index = row * 3 + column
                        val shape = RoundedCornerShape(16.dp)
                        // Only the selected tile gets the accent border. The others add an empty
                        // Modifier, so the chain stays the same shape.
                        val selectedBorder = if (selection == index) Modifier.border(1.dp, accent, shape) else Modifier
                        // The description is prefixed "Motion" or "Look" to match the panel mode,
                        // followed by the option's name.
                        Column(
                            Modifier.weight(1f).heightIn(min = 84.dp)
                                .background(surface, shape)
                                .then(selectedBorder)
                                .semantics { contentDescription = (if (motion) "Motion" else "Look") + ": " + option.name }
                                .selectable(
                                    selected = selection == index,
                                    onClick = { onSelect(index) },
                                    role = Role.RadioButton,
                                )
                                .padding(4.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Copying artwork into a local lets the null check below smart-cast it
                            // to a non-null value for Image.
                            val artwork = option.artwork
                            Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                                // Without artwork, the tile falls back to its symbol text, dimmed
                                // by the option's own symbolAlpha.
                                if (artwork == null) {
                                    BasicText(option.symbol, style = textStyle.copy(
                                        color = textStyle.color.copy(alpha = option.symbolAlpha),
                                        fontSize = 24.sp,
                                        textAlign = TextAlign.Center,
                                    ))
                                } else {
                                    // The image has no description of its own because the tile's
                                    // semantics already name the option.
                                    Image(
                                        artwork,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth().height(48.dp),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                            }
                                // The minimum height of 24dp keeps label areas the same height, so
                                // tiles with short names line up with their neighbours.
                                Box(Modifier.heightIn(min = 24.dp), contentAlignment = Alignment.Center) { BasicText(
                                    option.name,
                                    style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center),
                                    ) }
                                }
                    }
                    // Spacers fill the empty slots in a short last row so its tiles keep one-third
                    // width. With seven options, the last tile gets two spacers beside it instead
                    // of stretching across the row.
                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // Motion mode shows the caller's caption controls and notes instead of the size slider.
        if (motion) {
            captionControls()
            BasicText(
                "Controls word pacing with One word at a time.",
                Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                textStyle.copy(fontSize = 12.sp),
            )
            // section is joined into the string as its number, for example "Applies to text
            // section 2".
            BasicText(
                "Applies to text section " + section,
                Modifier.fillMaxWidth().padding(top = 8.dp),
                textStyle.copy(fontSize = 14.sp, textAlign = TextAlign.Center, color = textStyle.color.copy(alpha = 0.65f)),
            )
        } else {
            BasicText("Size", Modifier.padding(start = 4.dp, top = 8.dp), textStyle.copy(fontSize = 14.sp))
            // The slider runs from 0 to 385. onSize fires on every drag step, while onSizeFinished
            // fires once when the drag ends, so per-step updates and end-of-drag work stay
            // separate.
            SettingsSlider("Text style size", size, onSize, valueRange = 0f..385f, activeTrackColor = accent, inactiveTrackColor = textStyle.color.copy(alpha = .24f), onValueChangeFinished = onSizeFinished)
        }
    }
}

/**
 * Draws a fixed-width, 48dp-tall rounded button. The description argument becomes its
 * accessibility label, so short visible text like "‹" is announced with its full meaning.
 */
@Composable
private fun TextEffectsAction(
    label: String,
    description: String,
    width: Dp,
    surface: Color,
    textStyle: TextStyle,
    onClick: () -> Unit,
) = Box(
    Modifier.width(width).height(48.dp).background(surface, RoundedCornerShape(16.dp))
        .semantics { contentDescription = description }
        .clickable(role = Role.Button, onClick = onClick),
    contentAlignment = Alignment.Center,
) { BasicText(label, style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center)) }
