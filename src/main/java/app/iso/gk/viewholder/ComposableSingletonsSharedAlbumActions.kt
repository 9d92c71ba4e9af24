/*
 * Holds a shared composable lambda that draws one album action as a compact icon button. Clicking
 * it calls performClick on the action's source, so that view's own click listener does the work.
 * Alpha, enabled and selected state come from the action. Play actions also get hover and ripple
 * colors from resources, while other actions pass Color.Unspecified for both.
 */
package app.iso.gk.viewholder

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.obvoto.shared.controls.CompactIconAction

object ComposableSingletonsSharedAlbumActions {

    // Renders one album action as a compact icon button; the play action gets a circular clip and media colors.
    internal val actionButton: @Composable (SharedAlbumActions.Action, Modifier) -> Unit = { action, modifier ->
        CompactIconAction(
            action.label,
            { action.source.performClick() },
            modifier.alpha(action.alpha).then(if (action.play) Modifier.clip(CircleShape) else Modifier),
            action.enabled,
            action.selected,
            if (action.play) colorResource(R.color.media_hover) else Color.Unspecified,
            if (action.play) colorResource(R.color.media_ripple) else Color.Unspecified
        ) {
            // The icon has a null content description. It is 28dp for play and 24dp otherwise, and
            // its tint is built from the action's int tint as an ARGB color.
            Icon(
                painterResource(action.icon),
                null,
                Modifier.size((if (action.play) 28 else 24).dp),
                Color(action.tint)
            )
        }
    }
}
