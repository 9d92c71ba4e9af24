package app.iso.gk.ui.offcanvas

/** Settings panel that opens on the advanced page. */
class AdvancedSettingsOffCanvas : SettingsOffCanvas() {
    /**
     * Only difference from SettingsOffCanvas; all other behaviour is inherited.
     */
    override val initialPage: String? = "advanced"
}
