/*
 * Binds the shared GalleryWidget behavior to the "VoiceRecorder" rendering kind.
 */
package app.iso.gk.widgets

class VoiceRecorderWidget : GalleryWidget("VoiceRecorder")
