/*
 * Provides three icon lambdas for the queue UI, each stored once as a top-level value. The close
 * and search-close entries draw the same drawable, and none has a content description, so
 * accessibility services skip all of them.
 */
package app.iso.gk.ui.viewer

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

internal val musicQueueCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
    )
}

internal val musicQueueSearchIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_search),
        contentDescription = null,
    )
}

internal val musicQueueSearchCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
    )
}
