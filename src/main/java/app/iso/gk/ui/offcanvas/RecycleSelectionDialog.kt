/*
 * Empty subclass that behaves exactly like RecycleSelectionController.
 */
package app.iso.gk.ui.offcanvas

@Deprecated("Use RecycleSelectionController")
class RecycleSelectionDialog : RecycleSelectionController()
