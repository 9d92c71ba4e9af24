/*
 * Delegates to MediaStoreDelta.changes to find the changes since the previous media list, and
 * forwards the identity-check skip flag.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaStoreDelta

fun computeMediaStoreDelta(
    app: Application,
    previous: List<MediaItemObj>,
    maySkipIdentityCheck: Boolean
): MediaStoreDelta.Result = MediaStoreDelta.changes(app, previous, maySkipIdentityCheck)
