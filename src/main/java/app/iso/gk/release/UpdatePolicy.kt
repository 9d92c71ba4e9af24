/*
 * Turns update metadata and screen state into plain decisions. decide grades an update's urgency,
 * and shouldPrompt says whether to show a prompt now.
 */
package app.iso.gk.release

/** Interprets update metadata without side effects. */
object UpdatePolicy {
    enum class Decision { NONE, OPTIONAL, REQUIRED }

    fun decide(
        installed: Int,
        available: Int,
        updateAvailable: Boolean,
        immediateAllowed: Boolean,
        priority: Int,
        playInstall: Boolean
    ): Decision {
        val eligible = playInstall &&
            updateAvailable &&
            available > installed &&
            immediateAllowed
        if (!eligible) return Decision.NONE
        // Example: installed 78, available 80 and priority 3 give OPTIONAL. Priority 4 or more
        // gives REQUIRED, and below 3 gives NONE.
        return if (priority >= 4) Decision.REQUIRED else if (priority >= 3) Decision.OPTIONAL else Decision.NONE
    }

    /**
     * Required updates and user requests always prompt. Otherwise a prompt appears only on the
     * main screen, and only if it was not recently dismissed.
     */
    fun shouldPrompt(
        required: Boolean,
        userRequested: Boolean,
        mainScreen: Boolean,
        recentlyDismissed: Boolean
    ): Boolean =
        required || userRequested || (mainScreen && !recentlyDismissed)
}
