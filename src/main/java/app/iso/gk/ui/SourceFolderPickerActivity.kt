/*
 * Reuses MainActivity unchanged under a separate activity class.
 */
package app.iso.gk.ui

class SourceFolderPickerActivity : MainActivity()
