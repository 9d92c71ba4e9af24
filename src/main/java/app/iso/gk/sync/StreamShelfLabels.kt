package app.iso.gk.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content for the shelf's "more" action.
internal val moreSharedMediaLabel: @Composable RowScope.() -> Unit = { Text("More shared media") }
