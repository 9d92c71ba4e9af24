/*
 * Passes each PressInteraction (press, release or cancel) to the downstream collector unchanged
 * and silently drops every other interaction, such as hover or focus.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

internal class PressInteractionFilterCollector(private val downstream: FlowCollector<PressInteraction>) :
    FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction) {
            downstream.emit(value)
        }
    }
}
