/*
 * Wraps a SharedNameEntry as a padded album-name field that capitalizes words and reuses its label
 * for accessibility. Callers place the view, focus it when the window shows, and call
 * validatedName to get a name that passed RenamePolicy or null.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.view.Window

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.iso.gk.ui.SharedNameEntry
import app.iso.gk.utils.RenamePolicy

class AlbumNameInput(
    private val context: Context,
    initialName: String = ""
) {
    private val label = context.getString(R.string.album_name)

    private val entry = SharedNameEntry(
        context,
        initialName,
        label,
        false,
        modifier = Modifier.padding(horizontal = 24.dp),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        accessibilityLabel = label
    )

    val view: ComposeView get() = entry.view

    val text: String get() = entry.value.text

    fun focusOnShow(window: Window?) = entry.focusOnShow(window)

    /**
     * Returns null on invalid input and shows an error on the entry; a later valid name does not
     * clear that error here.
     */
    fun validatedName(): String? {
        val name = RenamePolicy.validatedInput(text)
        if (name == null) entry.error = context.getString(R.string.invalid_album_name)
        return name
    }
}
