/*
 * Exposes the activity's performPhotoTool as an (Int) -> Unit function object.
 */
package app.iso.gk.ui.edit

private class PerformPhotoToolReference(private val receiver: PhotoEditActivity) :
    (Int) -> Unit by receiver::performPhotoTool
