package app.iso.gk.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** Multiline text input with a floating hint; grows as you type (up to 6 lines, then scrolls). The [uri]
 *  variant uses the URI input variation instead of turning suggestions off. */
internal class WrappedDialogInput(context: Context, label: String, uri: Boolean = false) : LinearLayout(context) {
    val box = TextInputLayout(context).apply {
        boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        hint = label   // floats above the value
    }
    val field = TextInputEditText(box.context).apply {
        // Both variants keep the text class and multi-line flags; only the URI variant allows
        // suggestions.
        inputType = (if (uri) InputType.TYPE_TEXT_VARIATION_URI else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) or
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        setSingleLine(false); setHorizontallyScrolling(false)   // wrap long lines instead of scrolling sideways
        // The field starts three lines tall, grows to six, then scrolls inside.
        minLines = 3; maxLines = 6
        gravity = Gravity.TOP or Gravity.START
    }
    init {
        // Converts dp to px, truncating; e.g. 24dp at density 2.75 gives 66px.
        val d = resources.displayMetrics.density; val dp = { v: Int -> (v * d).toInt() }
        orientation = VERTICAL; setPadding(dp(24), dp(8), dp(24), 0)   // 24dp side margins, 8dp top
        // The field sits inside the TextInputLayout so its hint can float; the box fills this
        // layout's width.
        box.addView(field, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); addView(box, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
