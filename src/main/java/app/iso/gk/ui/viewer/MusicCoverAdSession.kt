package app.iso.gk.ui.viewer

/**
 * The one cover-ad gate of the music session, shared by [MusicPlaybackService] (which reports new
 * playbacks and seeks) and [MusicPlayerActivity] (which asks for the show opportunity).
 */
object MusicCoverAdSession {
    val gate = MusicCoverAdGate()
}
