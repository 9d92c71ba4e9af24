/*
 * Reports whether the current process is isolated. On API 28 and above it asks Process.isIsolated.
 * Earlier releases check that the process name's part after ':' begins with "document_parser". Any
 * failure reading cmdline counts as not isolated.
 */
package app.iso.gk.ui.viewer

import android.os.Build
import android.os.Process

import java.io.File

import kotlin.text.Charsets

internal object DocumentParserProcess {
    fun isolated(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Process.isIsolated()
    } else {
        // Older releases: check whether the process name carries the parser suffix.
        runCatching {
            val command = ByteArray(256)
            val length = File("/proc/self/cmdline").inputStream().use { it.read(command) }
            length > 0 && String(command, 0, length, Charsets.UTF_8).substringBefore('\u0000')
                .substringAfter(':', "").startsWith("document_parser")
        }.getOrDefault(false)
    }
}
