/*
 * Keeps process-wide progress for auto-organize runs: per-id Progress snapshots in a concurrent
 * map, a running flag, and an unread flag stored in SharedPreferences. Every setter except forget
 * posts System.nanoTime() to changes, so observers see a new value on each update. postValue lets
 * those setters be called off the main thread. summary folds the active entries into one Progress
 * for display.
 */
package app.iso.gk.utils

import android.content.Context
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentHashMap

object AutoOrganizeActivity {
	data class Progress(
		val found: Int = 0,
		val moved: Int = 0,
		val waiting: Int = 0,
		val failed: Int = 0,
		val skipped: Int = 0,
		val phase: String = "Checking filenames…",
		val active: Boolean = true,
		val waitReason: String = "",
		val error: String = "",
		val currentFile: String = "",
		val destination: String = ""
	)

	@Volatile
	var running = false
		private set

	private val progress = ConcurrentHashMap<String, Progress>()

	val changes = MutableLiveData(0L)

	fun summary(): Progress {
		// Counters are summed over entries whose active flag is set; phase, current file and
		// destination come from the first matching entry in the map's unspecified iteration order,
		// and active mirrors running rather than the entries.
		val active = progress.values.filter { it.active }
		return Progress(
			found = active.sumOf { it.found },
			moved = active.sumOf { it.moved },
			waiting = active.sumOf { it.waiting },
			failed = active.sumOf { it.failed },
			skipped = active.sumOf { it.skipped },
			phase = active.firstOrNull()?.phase ?: "Organizing",
			active = running,
			currentFile = active.firstOrNull { it.currentFile.isNotBlank() }?.currentFile.orEmpty(),
			destination = active.firstOrNull { it.currentFile.isNotBlank() }?.destination.orEmpty()
		)
	}
	fun progress(id: String): Progress? = progress[id]

	fun progress(id: String, value: Progress) {
		progress[id] = value
		changes.postValue(System.nanoTime())
	}

	fun forget(id: String) {
		// Removing an entry posts no change, so observers refresh only on the next update.
		progress.remove(id)
	}

	fun running(value: Boolean) {
		running = value
		changes.postValue(System.nanoTime())
	}

	fun unread(context: Context) =
		context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
			.getBoolean("unread_activity", false)

	fun unread(context: Context, value: Boolean) {
		context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
			.edit().putBoolean("unread_activity", value).apply()
		changes.postValue(System.nanoTime())
	}
}
