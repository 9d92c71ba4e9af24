package app.iso.gk.ui

import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import app.iso.gk.R

/**
 * Loads a package's icon as an ImageBitmap, falling back to the bundled cache drawable, drawn at
 * dp(40) for both sides.
 */
internal suspend fun CacheCleanerActivity.loadAppIcon(pkg: String): ImageBitmap? {
    val drawable: Drawable? = try {
        applicationContext.packageManager.getApplicationIcon(pkg)
    } catch (e: Throwable) {
        null
    } ?: AppCompatResources.getDrawable(this, R.drawable.ic_cache)
    return drawable?.toBitmap(dp(40), dp(40))?.asImageBitmap()
}
