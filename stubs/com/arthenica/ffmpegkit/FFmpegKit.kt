// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, not served by Maven Central; its native
// libraries cannot run on the JVM): only the members the app calls. Each session hands its arguments
// to Debian's `ffmpeg` or `ffprobe` through ProcessBuilder, so commands produce real files.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

fun interface MediaInformationSessionCompleteCallback {
    fun apply(session: MediaInformationSession)
}

/** One line that the program wrote to its error stream. */
class Log(val sessionId: Long, val message: String)

/** Progress read from ffmpeg's status line; [time] is the output position in milliseconds. */
class Statistics(val sessionId: Long, val videoFrameNumber: Int, val time: Double, val size: Long, val speed: Double)

class ReturnCode(val value: Int) {
    override fun toString() = value.toString()

    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255

        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?) = returnCode?.value == SUCCESS

        @JvmStatic
        fun isCancel(returnCode: ReturnCode?) = returnCode?.value == CANCEL
    }
}

abstract class Session internal constructor(
    internal val program: String,
    val arguments: Array<String>,
    private val logCallback: LogCallback?,
) {
    val sessionId: Long = nextId.incrementAndGet().also { sessions[it] = this }
    @Volatile var returnCode: ReturnCode? = null
        private set
    /** What the program wrote to its standard output. */
    @Volatile var output: String = ""
        private set
    private val logs = StringBuilder()
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    val allLogsAsString: String get() = synchronized(logs) { logs.toString() }

    /** Runs the program to its end on the calling thread. */
    internal fun run() {
        try {
            val builder = ProcessBuilder(listOf(program) + arguments)
            fontConfig?.let { builder.environment()["FONTCONFIG_FILE"] = it }
            val started = synchronized(this) { if (cancelled) null else builder.start().also { process = it } }
            if (started == null) {
                returnCode = ReturnCode(ReturnCode.CANCEL)
                return
            }
            started.outputStream.close()
            val stdout = Thread { output = started.inputStream.bufferedReader().readText() }.apply { start() }
            readErrors(started)
            stdout.join()
            val code = started.waitFor()
            returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else code)
        } catch (e: Exception) {
            appendLog(e.toString())
            returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else 1)
        } finally {
            sessions.remove(sessionId)
            // Copies made for SAF parameters live as long as the session that reads them.
            arguments.forEach { safCopies.remove(it)?.delete() }
        }
    }

    /** ffmpeg ends status lines with '\r' and log lines with '\n'; each one is a log entry. */
    private fun readErrors(process: Process) {
        val reader = process.errorStream.bufferedReader()
        val line = StringBuilder()
        while (true) {
            val c = reader.read()
            if (c == -1 || c == '\r'.code || c == '\n'.code) {
                if (line.isNotEmpty()) appendLog(line.toString())
                line.setLength(0)
                if (c == -1) break
            } else line.append(c.toChar())
        }
    }

    internal open fun appendLog(message: String) {
        synchronized(logs) { logs.append(message).append('\n') }
        logCallback?.apply(Log(sessionId, message))
    }

    internal fun cancel() {
        synchronized(this) { cancelled = true }
        process?.destroy()
    }

    internal companion object {
        private val nextId = AtomicLong()
        val sessions = ConcurrentHashMap<Long, Session>()
        val safCopies = ConcurrentHashMap<String, File>()
        @Volatile var fontConfig: String? = null
        val asyncExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "ffmpeg-session").apply { isDaemon = true }
        }
    }
}

class FFmpegSession internal constructor(
    arguments: Array<String>,
    logCallback: LogCallback?,
    private val statisticsCallback: StatisticsCallback?,
) : Session("ffmpeg", arguments, logCallback) {
    override fun appendLog(message: String) {
        super.appendLog(message)
        val callback = statisticsCallback ?: return
        // e.g. "frame=  120 fps=30 q=28.0 size=  256kB time=00:00:04.00 bitrate=524.3kbits/s speed=2x"
        val time = TIME.find(message) ?: return
        val (h, m, s) = time.destructured
        val frame = FRAME.find(message)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val size = SIZE.find(message)?.groupValues?.get(1)?.toLongOrNull() ?: 0
        val speed = SPEED.find(message)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
        val ms = (h.toLong() * 3600 + m.toLong() * 60) * 1000 + s.toDouble() * 1000
        callback.apply(Statistics(sessionId, frame, ms, size * 1024, speed))
    }

    private companion object {
        val TIME = Regex("time=\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        val FRAME = Regex("frame=\\s*(\\d+)")
        val SIZE = Regex("size=\\s*(\\d+)\\s*[kK]i?B")
        val SPEED = Regex("speed=\\s*([\\d.]+)x")
    }
}

class MediaInformationSession internal constructor(arguments: Array<String>, logCallback: LogCallback?) :
    Session("ffprobe", arguments, logCallback) {
    /** ffprobe's JSON output, or null when it wrote none that parses. */
    val mediaInformation: MediaInformation?
        get() = runCatching { MediaInformation(JSONObject(output)) }.getOrNull()
}

class MediaInformation(val allProperties: JSONObject) {
    val format: JSONObject? get() = allProperties.optJSONObject("format")
    val tags: JSONObject? get() = format?.optJSONObject("tags")
}

object FFmpegKit {
    @JvmStatic
    fun execute(command: String): FFmpegSession = executeWithArguments(FFmpegKitConfig.parseArguments(command))

    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession =
        FFmpegSession(arguments, null, null).also { it.run() }

    @JvmStatic
    @JvmOverloads
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback? = null,
        statisticsCallback: StatisticsCallback? = null,
        executorService: ExecutorService = Session.asyncExecutor,
    ): FFmpegSession = executeWithArgumentsAsync(
        FFmpegKitConfig.parseArguments(command), completeCallback, logCallback, statisticsCallback, executorService
    )

    @JvmStatic
    @JvmOverloads
    fun executeWithArgumentsAsync(
        arguments: Array<String>,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback? = null,
        statisticsCallback: StatisticsCallback? = null,
        executorService: ExecutorService = Session.asyncExecutor,
    ): FFmpegSession {
        val session = FFmpegSession(arguments, logCallback, statisticsCallback)
        executorService.submit {
            session.run()
            completeCallback.apply(session)
        }
        return session
    }

    /** Stops the running program of that session; it then completes with [ReturnCode.CANCEL]. */
    @JvmStatic
    fun cancel(sessionId: Long) {
        Session.sessions[sessionId]?.cancel()
    }

    @JvmStatic
    fun cancel() = Session.sessions.values.forEach { it.cancel() }
}

object FFprobeKit {
    /** [waitTimeout] bounded the wait for late log lines in the native library; nothing here. */
    @JvmStatic
    @JvmOverloads
    fun getMediaInformationFromCommandAsync(
        command: String,
        completeCallback: MediaInformationSessionCompleteCallback,
        logCallback: LogCallback? = null,
        waitTimeout: Int = 5000,
    ): MediaInformationSession {
        val session = MediaInformationSession(FFmpegKitConfig.parseArguments(command), logCallback)
        Session.asyncExecutor.submit {
            session.run()
            completeCallback.apply(session)
        }
        return session
    }
}

object FFmpegKitConfig {
    /**
     * Splits a command line into arguments at unquoted white space. '…' keeps its text as it is;
     * inside "…" and outside quotes a backslash makes the next quote, backslash or space literal.
     */
    @JvmStatic
    fun parseArguments(command: String): Array<String> {
        val arguments = ArrayList<String>()
        val current = StringBuilder()
        var started = false
        var quote: Char? = null
        var i = 0
        while (i < command.length) {
            val c = command[i]
            val next = command.getOrNull(i + 1)
            when {
                quote == '\'' -> if (c == '\'') quote = null else current.append(c)
                c == '\\' && next != null && (next == '"' || next == '\\' || (quote == null && next.isWhitespace())) -> {
                    current.append(next); i++
                }
                quote == '"' -> if (c == '"') quote = null else current.append(c)
                c == '"' || c == '\'' -> { quote = c; started = true }
                c.isWhitespace() -> if (started || current.isNotEmpty()) {
                    arguments += current.toString(); current.setLength(0); started = false
                }
                else -> current.append(c)
            }
            i++
        }
        if (started || current.isNotEmpty()) arguments += current.toString()
        return arguments.toTypedArray()
    }

    /**
     * The native library read content URIs through a file descriptor; a separate program cannot,
     * so the content is copied to the cache and the copy is deleted when the session that names
     * it ends.
     */
    @JvmStatic
    fun getSafParameterForRead(context: Context, uri: Uri): String {
        val resolver = context.contentResolver
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        val extension = name?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
            ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
        val copy = File.createTempFile("saf-", extension?.let { ".$it" } ?: "", context.cacheDir)
        try {
            resolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            copy.delete()
            throw e
        }
        Session.safCopies[copy.path] = copy
        return copy.path
    }

    /**
     * Writes a fontconfig file that adds [fontDirectoryPath] and maps each alias of
     * [fontNameMapping] to its family; every later session runs with it.
     */
    @JvmStatic
    fun setFontDirectory(context: Context, fontDirectoryPath: String, fontNameMapping: Map<String, String>?) {
        val aliases = fontNameMapping.orEmpty().entries.joinToString("") { (alias, family) ->
            "<match target=\"pattern\"><test qual=\"any\" name=\"family\"><string>${xml(alias)}</string></test>" +
                "<edit name=\"family\" mode=\"assign\" binding=\"same\"><string>${xml(family)}</string></edit></match>"
        }
        val file = File(context.cacheDir, "fontconfig/fonts.conf")
        file.parentFile!!.mkdirs()
        file.writeText(
            "<?xml version=\"1.0\"?><!DOCTYPE fontconfig SYSTEM \"fonts.dtd\"><fontconfig>" +
                "<include ignore_missing=\"yes\">/etc/fonts/fonts.conf</include>" +
                "<dir>${xml(fontDirectoryPath)}</dir>$aliases</fontconfig>"
        )
        Session.fontConfig = file.path
    }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
