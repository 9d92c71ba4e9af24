/*
 * FFmpeg log callback that discards every log message it receives.
 */
package app.iso.gk.viewmodel

import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback

internal object SilentLogCallback : LogCallback {
    override fun apply(log: Log) = Unit
}
