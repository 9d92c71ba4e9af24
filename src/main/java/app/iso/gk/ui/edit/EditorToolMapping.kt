/*
 * Maps a video-editor tool button id to the matching photo-editor button id. An id of 0 passes
 * through as 0, and any id without a photo counterpart returns null.
 */
package app.iso.gk.ui.edit

import app.iso.gk.R

object EditorToolMapping {
    fun photo(tool: Int): Int? =
        when (tool) {
            0 -> 0
            R.id.btnBackgroundMusic -> R.id.btnPhotoMusic
            R.id.btnCrop -> R.id.btnPhotoCrop
            R.id.btnFadeIn -> R.id.btnPhotoFadeIn
            R.id.btnFadeInOut -> R.id.btnPhotoFadeBoth
            R.id.btnFadeOut -> R.id.btnPhotoFadeOut
            R.id.btnFlipHorizontal -> R.id.btnPhotoFlipH
            R.id.btnFlipVertical -> R.id.btnPhotoFlipV
            R.id.btnGif -> R.id.btnPhotoGif
            R.id.btnPip -> R.id.btnPhotoPip
            R.id.btnRotate -> R.id.btnPhotoRotate
            R.id.btnText -> R.id.btnPhotoText
            R.id.btnVideoFilters -> R.id.btnPhotoFilters
            R.id.btnVideoPip -> R.id.btnPhotoVideoPip
            else -> null
        }
}
