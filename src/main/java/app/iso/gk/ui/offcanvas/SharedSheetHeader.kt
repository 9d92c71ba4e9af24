/*
 * Builds header rows at the end of a LinearLayout by appending a ComposeView that draws shared
 * Compose header controls. Each function first creates a throwaway themed View (toolbar title,
 * button or plain TextView) and reads its text colour, size and typeface, or resolves theme
 * colours from the parent. Those values are captured once, before the ComposeView exists, and the
 * content lambda reuses them, so the Compose header matches the surrounding View theme. The
 * ComposeViews get distinct tags per header kind, and they use different disposal strategies that
 * decide when their compositions are torn down.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.FormHeader
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.PageActionButton
import app.obvoto.shared.controls.ScreenHeader
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Stateless holder; every call adds a new view to the given parent, so calling twice adds two
 * headers.
 */
internal object SharedSheetHeader {
    fun page(
        parent: LinearLayout,
        title: String,
        onBack: () -> Unit,
    ) {
        // A throwaway toolbar supplies the themed title text view whose styling is reused.
        val toolbar = MaterialToolbar(parent.context).apply {
            this.title = title
        }

        // Setting a title makes the toolbar create its title TextView child, which is located here
        // by matching text; first throws NoSuchElementException if no child matches.
        val existingTitle = (0 until toolbar.childCount)
            .map { toolbar.getChildAt(it) }
            .filterIsInstance<TextView>()
            .first { it.text == title }
        // currentTextColor is an ARGB int; Color(Int) wraps it for Compose.
        val titleColor = Color(existingTitle.currentTextColor)

        parent.addView(
            ComposeView(parent.context).apply {
                tag = "shared.page.header"
                // Disposes only when the view tree's lifecycle is destroyed, so the composition
                // survives the view being detached and reattached.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    ScreenHeader(
                        title = title,
                        titleStyle = TextStyle(
                            color = titleColor,
                            fontSize = with(LocalDensity.current) {
                                // textSize is in pixels, so toSp converts it back using density
                                // and font scale, e.g. 44px at density 2 and font scale 1 gives
                                // 22.sp.
                                existingTitle.textSize.toSp()
                            },
                            fontFamily = FontFamily(existingTitle.typeface),
                        ),
                        modifier = Modifier
                            .height(56.dp)
                            .padding(start = 4.dp, end = 16.dp),
                        navigation = {
                            HeaderAction(
                                label = "Back",
                                onClick = onBack,
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_go_back),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = titleColor,
                                )
                            }
                            Spacer(modifier = Modifier.width(20.dp))
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (56 * parent.resources.displayMetrics.density).toInt(),
            ),
        )
    }

    fun pageAction(
        parent: LinearLayout,
        label: String,
        accessibilityLabel: String = label,
        onClick: () -> Unit,
    ) {
        // Never added to the layout; only its textSize and typeface are read, picking up the
        // outlined button style.
        val referenceButton = MaterialButton(
            parent.context,
            null,
            R.attr.materialButtonOutlinedStyle,
        )

        // Resolved from the parent's theme; MaterialColors.getColor throws
        // IllegalArgumentException if the attribute is not defined there.
        val primaryColor = Color(
            MaterialColors.getColor(parent, R.attr.colorPrimary),
        )
        val outlineColor = Color(
            MaterialColors.getColor(parent, R.attr.colorOutline),
        )

        parent.addView(
            ComposeView(parent.context).apply {
                tag = "shared.page.action"
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    val buttonStyle = TextStyle(
                        color = primaryColor,
                        fontSize = with(LocalDensity.current) {
                            referenceButton.textSize.toSp()
                        },
                        fontFamily = FontFamily(referenceButton.typeface),
                    )

                    // Overrides only primary and outline in a light scheme; other colour roles
                    // keep lightColorScheme defaults inside this subtree.
                    MaterialTheme(
                        colorScheme = lightColorScheme(
                            primary = primaryColor,
                            outline = outlineColor,
                        ),
                    ) {
                        PageActionButton(
                            label = label,
                            onClick = onClick,
                            style = buttonStyle,
                            contentDescription = accessibilityLabel,
                        )
                    }
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * back picks the layout: true places a back icon in the navigation slot, false places a close
     * icon in the actions slot, and both invoke the same action, so exactly one button is shown.
     */
    fun add(
        parent: LinearLayout,
        title: String,
        back: Boolean = false,
        action: () -> Unit,
    ) {
        // setTextSize(float) takes sp, so the getter at the toSp call returns 22sp in pixels and
        // the conversion yields 22.sp again; the colour is whatever default the context's theme
        // gives a TextView.
        val referenceTitle = TextView(parent.context).apply {
            textSize = 22f
        }
        val titleColor = Color(referenceTitle.currentTextColor)

        parent.addView(
            ComposeView(parent.context).apply {
                // Only this header kind gets a generated unique id.
                id = View.generateViewId()
                tag = "shared.sheet.header"
                // Unlike the other headers, disposes on detach from window or on release from a
                // pooling container, so a reattached view composes afresh.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                setContent {
                    ScreenHeader(
                        title = title,
                        titleStyle = TextStyle(
                            color = titleColor,
                            fontSize = with(LocalDensity.current) {
                                referenceTitle.textSize.toSp()
                            },
                            fontFamily = FontFamily(referenceTitle.typeface),
                        ),
                        navigation = {
                            if (back) {
                                HeaderAction("Back", action) {
                                    Icon(
                                        painterResource(R.drawable.ic_go_back),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = titleColor,
                                    )
                                }
                            }
                        },
                        actions = {
                            if (!back) {
                                HeaderAction("Close", action) {
                                    Icon(
                                        painterResource(R.drawable.ic_close),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = titleColor,
                                    )
                                }
                            }
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Unlike page, passes back and save callbacks to FormHeader along with separate title and
     * action text styles and the theme's primary and onPrimary colours.
     */
    fun form(
        parent: LinearLayout,
        title: String,
        onBack: () -> Unit,
        onSave: () -> Unit,
    ) {
        // A throwaway toolbar and button supply themed text views whose styling is reused.
        val toolbar = MaterialToolbar(parent.context).apply {
            this.title = title
        }
        // Same lookup as in page; throws if no toolbar child has the title text.
        val titleText = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().first {
            it.text == title
        }
        // Default-styled button; never added to the layout, it only supplies the action text
        // styling through formStyle.
        val saveButton = MaterialButton(parent.context)
        val primary = parent.formColor(R.attr.colorPrimary)
        val onPrimary = parent.formColor(R.attr.colorOnPrimary)
        // Tint for the back icon, matching the title text colour.
        val titleColor = Color(titleText.currentTextColor)

        parent.addView(ComposeView(parent.context).apply {
            tag = "shared.form.header"
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                // Density is read once inside composition and shared by both text styles.
                val density = LocalDensity.current
                FormHeader(
                    title = title,
                    titleStyle = formStyle(density, titleText),
                    actionStyle = formStyle(density, saveButton),
                    primary = primary,
                    onPrimary = onPrimary,
                    onBack = onBack,
                    onSave = onSave,
                    backIcon = {
                        Icon(
                            painterResource(R.drawable.ic_go_back),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = titleColor,
                        )
                    },
                )
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
    }

    private fun LinearLayout.formColor(attribute: Int) = Color(
        MaterialColors.getColor(this, attribute),
    )

    /**
     * Copies colour, size converted from pixels to sp, and typeface from a reference view into a
     * Compose TextStyle; used for both the title and the action styles.
     */
    private fun formStyle(density: Density, view: TextView) = TextStyle(
        color = Color(view.currentTextColor),
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface),
    )
}
