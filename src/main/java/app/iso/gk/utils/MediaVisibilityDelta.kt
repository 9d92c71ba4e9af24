package app.iso.gk.utils

/**
 * Ids that left MediaStore's visible rows or newly appeared there, from the known ids and the ids
 * MediaStore lists now.
 */
object MediaVisibilityDelta {
    fun changed(known: Set<Long>, identities: Set<Long>): Set<Long> =
        (known - identities) + (identities - known)
}
