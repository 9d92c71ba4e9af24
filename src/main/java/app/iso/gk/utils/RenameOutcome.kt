package app.iso.gk.utils

import android.content.IntentSender
import app.iso.gk.model.MediaItemObj

// Result of a media rename attempt.
sealed class RenameOutcome {
  /**
   * A sealed hierarchy, so a when over these three results can be exhaustive.
   */
  data class Renamed(val item: MediaItemObj) : RenameOutcome()

  // The user must confirm the write through the given IntentSender.
  data class Consent(val sender: IntentSender) : RenameOutcome()

  data class Failed(val reason: String) : RenameOutcome()
}
