/*
 * Mirrors View-style setters (enabled, selected, content description, icon, tint) into Compose
 * state read by a ComposeView child. The view's id chooses what is drawn: btnMute gets a mute
 * button driven by the selected flag, and any other id with a nonzero icon gets an icon button.
 * Otherwise nothing is drawn. Compose clicks come back through performClick, so View listeners
 * fire only while enabled.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerIconButton
import app.obvoto.shared.controls.ViewerMuteButton

/** View adapter hosting the shared Compose viewer controls. */
internal class SharedViewerActionButton(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * A value of 0 means no icon, so nothing is drawn for any id other than btnMute.
     */
    private val icon = mutableIntStateOf(0)
    // Nullable: the FrameLayout constructor may call the overrides below before these are set.
    private var available: MutableState<Boolean>? = mutableStateOf(isEnabled)
    private var active: MutableState<Boolean>? = mutableStateOf(isSelected)
    private var label: MutableState<String>? = mutableStateOf(contentDescription?.toString().orEmpty())
    private val tint = mutableStateOf(Color.White)

    init {
        // Reads positions 0 and 1 of the styleable array as the icon and the tint; recycle runs in
        // finally so the TypedArray is released even if a read throws.
        context.obtainStyledAttributes(attrs, R.styleable.SharedViewerActionButton).apply {
            try {
                icon.intValue = getResourceId(0, 0)
                imageTintList = getColorStateList(1)
            } finally {
                recycle()
            }
        }
        background = null
        // Keeps this wrapper out of the accessibility tree; the label is passed to the composed
        // button instead.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(
            ComposeView(context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    val resource = icon.intValue
                    val hover = Color(context.getColor(R.color.media_hover))
                    val ripple = Color(context.getColor(R.color.media_ripple))
                    // The lambda is remembered per view, so the same instance is passed on every
                    // recomposition.
                    val onClick: () -> Unit = remember(this@SharedViewerActionButton) {
                        { this@SharedViewerActionButton.performClick() }
                    }
                    // The id is not Compose state, so it must be set, normally by inflation,
                    // before the first composition for the right branch to be chosen.
                    val id = this@SharedViewerActionButton.id
                    if (id == R.id.btnMute) {
                        // This branch ignores the icon resource and content description; artwork
                        // and label both follow the selected flag.
                        val muted = active?.value == true
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            ViewerMuteButton(
                                muted = muted,
                                artwork = painterResource(
                                    if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_on
                                ),
                                onClick = onClick,
                                label =
                                    context.getString(if (muted) R.string.unmute else R.string.mute),
                                enabled = available?.value == true,
                                tint = tint.value,
                                hoverColor = hover,
                                rippleColor = ripple,
                                targetSize = 44.dp
                            )
                        }
                    } else if (resource != 0) {
                        // btnLegacyPrevious gets a 48dp icon in a 64dp target, where other buttons
                        // get a 24dp icon in a 42dp target.
                        val legacy = id == R.id.btnLegacyPrevious
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            ViewerIconButton(
                                painter = painterResource(resource),
                                contentDescription = label?.value.orEmpty(),
                                onClick = onClick,
                                enabled = available?.value == true,
                                iconSize = if (legacy) 48.dp else 24.dp,
                                tint = tint.value,
                                hoverColor = hover,
                                rippleColor = ripple,
                                targetSize = if (legacy) 64.dp else 42.dp,
                                selected = when (id) {
                                    // Only pin and favorite pass a selected state; every other
                                    // button passes null.
                                    R.id.btnPinMedia, R.id.btnFavorite -> active?.value
                                    else -> null
                                },
                            )
                        }
                    }
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    fun setImageResource(resource: Int) {
        icon.intValue = resource
    }

    var imageTintList: ColorStateList? = null
        set(value) {
            field = value
            // A null list gives Color(-1), which is opaque white as ARGB. Only defaultColor is
            // used, so per-state colors in the list have no effect.
            tint.value = Color(value?.defaultColor ?: -1)
        }

    override fun setContentDescription(contentDescription: CharSequence?) {
        super.setContentDescription(contentDescription)
        label?.value = contentDescription?.toString().orEmpty()
    }

    /**
     * Each override updates the View property first and then the matching Compose state, so the
     * button recomposes.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        available?.value = enabled
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        active?.value = selected
    }

    /**
     * Returns false without notifying listeners while disabled.
     */
    override fun performClick(): Boolean =
        isEnabled && super.performClick()

    /**
     * Selecting switches the composed mute icon and label; the description is set too for
     * View-side readers.
     */
    fun bindMute(muted: Boolean) {
        isSelected = muted
        contentDescription = context.getString(if (muted) R.string.unmute else R.string.mute)
    }

    /**
     * Selected shows ic_favorites tinted favorite_active; unselected shows the caller's icon in
     * white.
     */
    fun showFavorite(selected: Boolean, unselectedIcon: Int) {
        imageTintList = ColorStateList.valueOf(
            context.getColor(
                if (selected) R.color.favorite_active else android.R.color.white
            )
        )
        setImageResource(if (selected) R.drawable.ic_favorites else unselectedIcon)
        isSelected = selected
        contentDescription = if (selected) "Remove favorite" else "Favorite"
    }
}
