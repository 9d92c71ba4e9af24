/*
 * Adds a full-screen processing overlay on top of uCrop's crop screen and keeps it in step with
 * uCrop's loader menu item. The overlay shows while that item is visible and is hidden otherwise;
 * its text switches to a saving message once a crop has started.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import app.iso.gk.R
import app.iso.gk.databinding.LayoutProcessingBinding
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.showProgress
import com.yalantis.ucrop.UCropActivity

class ProgressCropActivity : UCropActivity() {
    private var progress: LayoutProcessingBinding? = null
    private var cropping = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppAppearance.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppAppearance.applyToActivity(this)
        val p = LayoutProcessingBinding.inflate(layoutInflater)
        addContentView(p.root, ViewGroup.LayoutParams(-1, -1))
        p.showProgress(EditProgress("Preparing photo…"))
        progress = p
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prepared = super.onPrepareOptionsMenu(menu)
        // A missing loader item counts as not loading, which hides the overlay.
        val loading = menu.findItem(R.id.menu_loader)?.isVisible == true
        if (loading) progress?.showProgress(EditProgress(if (cropping) "Saving crop…" else "Preparing photo…"))
        else progress?.root?.visibility = View.GONE
        return prepared
    }

    override fun cropAndSaveImage() {
        // Set before calling super so any menu refresh during the save keeps the saving text; it
        // is never reset.
        cropping = true
        progress?.showProgress(EditProgress("Saving crop…"))
        super.cropAndSaveImage()
    }
}
