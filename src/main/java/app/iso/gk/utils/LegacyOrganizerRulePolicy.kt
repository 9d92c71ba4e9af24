package app.iso.gk.utils

/**
 * A legacy organizer rule is basic when it has no clauses and no profile set
 * (null, blank or the literal "null").
 */
internal object LegacyOrganizerRulePolicy {
    /**
     * The literal "null" counts as no profile, the same as null or blank.
     */
    fun isBasic(legacyLength: Int, legacyProfile: String?): Boolean {
        return legacyLength == 0 && (legacyProfile.isNullOrBlank() || legacyProfile == "null")
    }
}
