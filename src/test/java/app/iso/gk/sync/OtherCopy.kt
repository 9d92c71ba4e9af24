package app.iso.gk.sync

import android.app.Activity
import android.os.Looper
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Two copies of the app on this machine, each with its own files and preferences.
 *
 * The test JVM is copy A, "This phone" (Wi-Fi 10.0.2.1); [startBothCopies] launches copy B, "Kitchen
 * tablet" (10.0.2.2), in a child JVM (same class path and Robolectric settings) and then starts A here.
 * Each copy runs App + MainActivity with its Sync tab, its sync store holding the pair as SyncPairing
 * leaves a finished pairing ([startPaired]: the same key "pair-1" on both sides, each naming the other),
 * and its sync service serving. obvoto.sync.hosts maps both addresses to loopback ones of this run.
 *
 *     val (a, b) = startBothCopies(folderPair("f1", "Trips"), seedB = "app.iso.gk.sync.MyTestKt#seed")
 *                          // A's folder pairs, as startPaired takes; B's media: a `fun TestMediaStore.seed()` of the tests (A's: seed = { })
 *     a.tap("Sync") ...                                          // copy A, as any test drives the app
 *     b.tap("Accept"); b.longTap("Trips"); b.shows("Trips"); b.screen()   // copy B, one command at a time
 *     File(b.storage, "Trips/a.jpg").readBytes()                 // B's shared storage, read from here
 *     b.call("app.iso.gk.sync.MyTestKt#seedB")                  // any static fun (Activity): Any? of the tests, run in B
 *
 * B's commands run on its main thread against its front activity and wait for B's answer; between them
 * B idles its main looper. B stops when A's JVM ends (its command socket closes) or after ten minutes.
 * B's output goes to target/copy-b.log.
 */
internal fun startBothCopies(vararg pairs: SyncFolders.Folder, seedB: String? = null, paired: Boolean = true, wifi: Boolean = true, seed: TestMediaStore.() -> Unit = {}): Pair<MainActivity, OtherCopy> {
    val loopback = "127.${(2..250).random()}.${(2..250).random()}"
    val hosts = "10.0.2.1=$loopback.1,10.0.2.2=$loopback.2"
    // Without [wifi] neither copy has a Wi-Fi address (no shared LAN route).
    val other = OtherCopy.launch(hosts, seedB, paired, if (wifi) "10.0.2.2" else "")
    System.setProperty("obvoto.sync.wifi", if (wifi) "10.0.2.1" else "")
    System.setProperty("obvoto.sync.hosts", hosts)
    // A starts once B serves, so that A's first presence check finds B.
    other.ready()
    // Unpaired ([paired] false), the two copies are strangers that share only the Wi-Fi.
    if (!paired) return FromStart.start(seed) to other
    val a = startPaired(*pairs, seed = seed)
    serving()
    return a to other
}

/** Runs the sync service the app started (Robolectric starts none by itself): it serves the pair. */
internal fun serving() {
    val app = RuntimeEnvironment.getApplication()
    val started = await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == SyncService::class.java.name } }
    Robolectric.buildService(SyncService::class.java, started).create().startCommand(0, 1)
    await { DeviceSync.isRunning.takeIf { it } }
}

/** Copy B, seen from copy A: sends it commands over a loopback socket. */
internal class OtherCopy private constructor(private val server: ServerSocket, private val process: Process) {
    private lateinit var socket: Socket
    private val answers by lazy { socket.getInputStream().bufferedReader() }
    /** B's shared storage (a directory on this machine). */
    lateinit var storage: File
        private set

    fun tap(text: String) { send("tap", text) }
    fun longTap(text: String) { send("longTap", text) }
    fun enter(label: String, text: String) { send("enter", label, text) }
    /** Waits in B until a text starting with [prefix] is on its screen, and returns it. */
    fun shows(prefix: String): String = send("shows", prefix).getString("result")
    /** The texts on B's screen, the top-most window first. */
    fun screen(): List<String> = send("screen").getJSONArray("result").let { a -> (0 until a.length()).map(a::getString) }
    /** Calls "class#method" in B, a static method taking B's front activity or nothing, then [args]; returns its result as text. */
    fun call(method: String, vararg args: String): String = send("call", method, *args).optString("result")

    @Synchronized
    private fun send(vararg command: String): JSONObject {
        socket.getOutputStream().write((JSONArray(command.toList()).toString() + "\n").toByteArray())
        val line = answers.readLine() ?: error("copy B ended (target/copy-b.log)")
        return JSONObject(line).also { if (it.has("error")) error("copy B: ${command.toList()}: ${it.getString("error")}") }
    }

    internal fun ready() {
        server.soTimeout = 1_000
        val deadline = System.currentTimeMillis() + 600_000
        while (!::socket.isInitialized) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "copy B did not start: ${File("target/copy-b.log").readText().takeLast(3000)}" }
            runCatching { socket = server.accept() }
        }
        socket.soTimeout = 600_000
        storage = File(JSONObject(answers.readLine()).getString("storage"))
    }

    companion object {
        internal fun launch(hosts: String, seed: String?, paired: Boolean, wifi: String): OtherCopy {
            val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            val java = File(System.getProperty("java.home"), "bin/java").path
            val args = File("target/copy-b-${server.localPort}.args").apply { writeText("-cp \"${System.getProperty("java.class.path")}\"\n") }
            val jvm = ManagementFactory.getRuntimeMXBean().inputArguments.filter { !it.startsWith("-agentlib") && !it.startsWith("-Xmx") }
            val command = listOf(java) + jvm + listOf("-Xmx2g", "-Dobvoto.sync.wifi=$wifi", "-Dobvoto.sync.hosts=$hosts",
                "-Dcopy.port=${server.localPort}", "-Dcopy.seed=${seed.orEmpty()}", "-Dcopy.paired=$paired", "-Dobvoto.pro.server=${System.getProperty("obvoto.pro.server")}", "-Dobvoto.sync.server=${System.getProperty("obvoto.sync.server")}",
                "@${args.path}", "org.junit.runner.JUnitCore", CopyB::class.java.name)
            val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(File("target/copy-b.log")).start()
            // The hook also keeps this copy reachable till the JVM ends: once collected, its command socket would close and stop B.
            return OtherCopy(server, process).also { copy -> Runtime.getRuntime().addShutdownHook(Thread { copy.process.destroy() }) }
        }
    }
}

/** Copy B's own run (in the child JVM): starts the app paired with A, then answers A's commands. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class CopyB {
    @Test
    fun serveCommands() {
        // The progress dock animates while B receives; its frames then follow B's clock (else they run it ahead).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val seed = System.getProperty("copy.seed").orEmpty().split('#').takeIf { it.size == 2 }
            ?.let { (type, name) -> Class.forName(type).getMethod(name, TestMediaStore::class.java) }
        val paired = System.getProperty("copy.paired") != "false"
        val main = if (paired) startPaired(self = "10.0.2.2", peer = "10.0.2.1", name = "This phone") { seed?.invoke(null, this) }
            else FromStart.start { seed?.invoke(null, this) }
        if (paired) serving()
        val socket = Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("copy.port")!!)
        val output = socket.getOutputStream()
        fun reply(json: JSONObject) = output.write((json.toString() + "\n").toByteArray())
        val commands = LinkedBlockingQueue<String>()
        Thread({ socket.getInputStream().bufferedReader().forEachLine(commands::put); commands.put("") }, "copy-b-commands").apply { isDaemon = true }.start()
        reply(JSONObject().put("storage", FromStart.storage.path))
        val end = System.currentTimeMillis() + 600_000
        while (System.currentTimeMillis() < end) {
            val line = commands.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); continue }
            if (line.isEmpty()) return
            val command = JSONArray(line).let { a -> (0 until a.length()).map(a::getString) }
            val front = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).lastOrNull() ?: main
            reply(runCatching { JSONObject().put("result", run(front, command)) }.getOrElse { it.printStackTrace(); JSONObject().put("error", (it.cause ?: it).toString()) })
        }
    }

    private fun run(front: Activity, command: List<String>): Any? = when (command[0]) {
        "tap" -> front.tap(command[1])
        "longTap" -> front.longTap(command[1])
        "enter" -> front.enter(command[1], command[2])
        "shows" -> front.shows(command[1])
        "screen" -> JSONArray(front.onScreen().keys.toList())
        "call" -> Class.forName(command[1].substringBefore('#')).methods.first { it.name == command[1].substringAfter('#') }
            .let { val args = command.drop(2).toTypedArray(); if (it.parameterCount == args.size) it.invoke(null, *args) else it.invoke(null, front, *args) }?.toString()
        else -> error("unknown command ${command[0]}")
    }
}
