/*
 * Bottom sheet that lets the user pick an avatar and posts the pick to the parent fragment manager
 * as a fragment result. The selected id is Compose state, so the grid redraws on each tap, and it
 * is kept across recreation in the saved-instance bundle. The arguments set the content: the
 * wizard flag adds a step title and a back button, and the hasColor, color and mode values decide
 * the icon tint.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.ProfileAvatars
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.screens.ProfileAvatarGrid
import app.obvoto.shared.screens.ProfileAvatarOption

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ProfileAvatarSheet : BottomSheetDialogFragment() {
    /**
     * Falls back to "person" when neither saved state nor arguments supply an id.
     */
    private var chosen by mutableStateOf("person")

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Saved state is checked before arguments, so a pick made before recreation is not
        // replaced by the caller's initial value.
        chosen = state?.getString("avatar") ?: arguments?.getString("avatar") ?: "person"
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("avatar", chosen)
        super.onSaveInstanceState(out)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val context = requireContext(); val ui = GroupedMenuUi(context); val wizard = arguments?.getBoolean("wizard") == true
        // An explicit colour is read only when hasColor is true, because getInt returns 0 for a
        // missing key. Otherwise the default primary for the dark or light mode is used, with -1
        // passed when mode is absent.
        val tint = Color(if (arguments?.getBoolean("hasColor") == true) requireArguments().getInt("color") else AppAppearance.defaultPrimary(context, AppAppearance.dark(context, arguments?.getInt("mode") ?: -1)))
        val options = ProfileAvatars.choices.map { ProfileAvatarOption(it.id, it.name) }
        ui.column.addView(ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    val style = MaterialTheme.typography.headlineSmall.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp)
                    Column {
                        ScreenHeader(if (wizard) "Step 3 of 3 · Avatar" else "Choose avatar", style) { HeaderAction("Close", this@ProfileAvatarSheet::dismiss) { Text("✕") } }
                        Text(arguments?.getString("name").orEmpty(), Modifier.padding(top = 8.dp, bottom = 16.dp), style = style)
                        // A tap writes the option id into chosen, which recomposes the grid with
                        // the new selection.
                        ProfileAvatarGrid(options, chosen, { chosen = it }, 3, 112.dp, 6.dp, tint, { option ->
                            val id = ProfileAvatars.drawable(option.id)
                            // The "app" option is drawn as an untinted bitmap, rasterised once at
                            // 96x96 and remembered per drawable id. Every other avatar is an icon
                            // tinted with the profile colour.
                            if (option.id == "app") { val bitmap = remember(id) { requireNotNull(AppCompatResources.getDrawable(context, id)).toBitmap(96, 96).asImageBitmap() }; Image(bitmap, null, Modifier.size(48.dp)) }
                            else Icon(painterResource(id), null, Modifier.size(48.dp), tint = tint)
                        })
                    }
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Both buttons post the same avatar. Only the back flag differs, and it is true here.
        if (wizard) ui.navigationButton("‹ Theme & color") { send(true) }
        ui.navigationButton(if (wizard) "Save profile" else "Apply avatar") { send(false) }
        return ui.scroll
    }

    /**
     * Opens the sheet fully expanded each time it starts.
     */
    override fun onStart() { super.onStart(); (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED }

    private fun send(back: Boolean) {
        // The caller must put a result key in the arguments, or !! throws. The result is set
        // before dismiss and carries both the chosen id and the back flag.
        parentFragmentManager.setFragmentResult(requireArguments().getString("result")!!, Bundle().also { it.putString("avatar", chosen); it.putBoolean("back", back) })
        dismiss()
    }
}
