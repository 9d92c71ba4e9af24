/*
 * Decodes an image from a content URI and applies it as the home, lock or both wallpapers,
 * reporting progress through LiveData. setWallpaper does the work on the IO dispatcher. It posts
 * ON_START, decodes the stream and maps the screen choice to WallpaperManager flags through
 * getFlag. It then posts ON_COMPLETE or ON_ERROR.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.WallpaperManager
import android.app.WallpaperManager.FLAG_LOCK
import android.app.WallpaperManager.FLAG_SYSTEM
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.iso.gk.ui.bottomsheet.SetWallpaperImageBottomSheet.TypeScreen
import app.iso.gk.utils.WallpaperState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageWallpaperViewModel(application: Application) : AndroidViewModel(application) {
    private val wallpaperStateMutableLiveData = MutableLiveData<WallpaperState>()
    val wallpaperState: LiveData<WallpaperState>
        get() = wallpaperStateMutableLiveData

    fun setWallpaper(uri: Uri, typeScreen: TypeScreen) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // postValue is needed because this runs off the main thread; observers still get
                // the value on the main thread.
                wallpaperStateMutableLiveData.postValue(WallpaperState.ON_START)
                val input = getApplication<Application>().contentResolver.openInputStream(uri)
                if (input != null) {
                    val bitmap = BitmapFactory.decodeStream(input)
                    input.close()
                    // WallpaperManager.setBitmap returns 0 when it fails, so a zero id becomes
                    // ON_ERROR. A stream that can't be decoded leaves bitmap null, and the !!
                    // throws into the catch below.
                    wallpaperStateMutableLiveData.postValue(
                        if (setBitmap(bitmap!!, getFlag(typeScreen)) == 0)
                            WallpaperState.ON_ERROR
                        else WallpaperState.ON_COMPLETE
                    )
                }
            } catch (e: Exception) {
                wallpaperStateMutableLiveData.postValue(WallpaperState.ON_ERROR)
            }
        }
    }

    private fun setBitmap(bitmap: Bitmap, flag: Int): Int {
        return WallpaperManager.getInstance(getApplication<Application>())
            .setBitmap(bitmap, null, true, flag)
    }

    private fun getFlag(typeScreen: TypeScreen) = when (typeScreen) {
        TypeScreen.HOME -> FLAG_SYSTEM
        TypeScreen.LOCK -> FLAG_LOCK
        // ORing both flags applies the same bitmap to the home and lock screens in one call.
        TypeScreen.HOME_LOCK -> FLAG_SYSTEM or FLAG_LOCK
    }
}
