package app.iso.gk.viewmodel

/** One result of a move or copy, handed to the screens through MoveMediaViewModel.moveEvent. */
sealed class MoveMediaEvent {
    object Canceled : MoveMediaEvent()
    object Error : MoveMediaEvent()
    data class Queued(val requestId: Long, val batches: Int) : MoveMediaEvent()
    data class Started(val total: Int, val albumName: String) : MoveMediaEvent()
    data class Complete(val count: Int, val albumName: String) : MoveMediaEvent()
    data class AlreadyInDestination(val albumName: String) : MoveMediaEvent()
}
