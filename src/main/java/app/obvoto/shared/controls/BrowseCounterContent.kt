/*
 * Stacks a title line above a CenteredStepper and forwards onStep unchanged, keeping no count of
 * its own. The canDecrease and canIncrease flags only change the bounds handed to the stepper, and
 * the other arguments pass straight through.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The pinned browse-view counter content: a full-width [title] line and a centred −/value/+
 * [CenteredStepper] labelled [label].
 */
@Composable
fun BrowseCounterContent(
    title: String,
    label: String,
    description: String,
    headingStyle: TextStyle,
    valueStyle: TextStyle,
    buttonStyle: TextStyle,
    topPadding: Int = 6,
    canDecrease: Boolean = true,
    canIncrease: Boolean = true,
    onStep: (Int) -> Unit,
) {
    // The Top arrangement keeps the title directly above the stepper, with no gap beyond the
    // title's own padding.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // topPadding is an Int turned into dp, so the default 6 gives equal 6.dp gaps above and
        // below the title, while 12 would give 12.dp above and still 6.dp below.
        BasicText(
            text = title,
            modifier = Modifier.fillMaxWidth().padding(top = topPadding.dp, bottom = 6.dp),
            style = headingStyle,
        )
        // Steps of -1 / +1 around 0; a disabled direction collapses its bound to 0.
        CenteredStepper(
            label,
            0,
            if (canDecrease) -1 else 0,
            if (canIncrease) 1 else 0,
            true,
            description,
            valueStyle,
            buttonStyle,
            Color.Transparent,
            Color.Transparent,
            onStep = onStep,
        )
    }
}
