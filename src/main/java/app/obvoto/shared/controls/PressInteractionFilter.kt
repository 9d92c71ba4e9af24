package app.obvoto.shared.controls

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Removes hover and focus interactions from the button indication so only press
 * feedback creates a ripple.
 */
internal class PressInteractionFilter(private val upstream: Flow<Interaction>) : Flow<PressInteraction> {
    /**
     * Each collect starts its own collection of upstream, and nothing is buffered.
     */
    override suspend fun collect(collector: FlowCollector<PressInteraction>) {
        upstream.collect(PressInteractionFilterCollector(collector))
    }
}
