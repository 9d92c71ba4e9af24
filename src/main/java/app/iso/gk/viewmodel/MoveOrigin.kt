package app.iso.gk.viewmodel

/** Where a move started, so the screen can return there once it completes. */
sealed class MoveOrigin {
    object Library : MoveOrigin()
    data class OpenedAlbum(val name: String, val folder: String) : MoveOrigin()
}
