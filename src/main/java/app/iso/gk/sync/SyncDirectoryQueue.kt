/*
 * Hands out folder batches one at a time in ascending path order, starting from the root path "",
 * and queues each batch's direct subfolders as new work. next must run before discover, because
 * discover checks children against the batch next returned. pending holds the same paths as the
 * heap so that duplicates are dropped.
 */
package app.iso.gk.sync

internal class SyncDirectoryQueue(
    private val options: SyncOptions,
    private val validDirectory: (String) -> Boolean = { true },
) {
    private val pending = mutableSetOf("")
    // Min-heap of folder paths still to visit, so batches come out in path order.
    private val heap = mutableListOf<String>("")
    private var visited = 0
    private lateinit var current: String

    val discoveredCount: Int
        get() = visited + pending.size

    fun hasNext(): Boolean = heap.isNotEmpty()

    fun next(): Batch {
        // The cap counts batches already handed out, so the 50,001st call fails.
        require(visited < maxDirectories) { "Too many folder batches" }
        current = heap.first()
        pending.remove(current)
        // The last element fills the hole left by the removed minimum and is sifted down from the
        // root.
        val last = heap.removeAt(heap.lastIndex)
        if (heap.isNotEmpty()) {
            var index = 0
            while (true) {
                val left = index * 2 + 1
                if (left >= heap.size) break
                val right = left + 1
                val child = if (right < heap.size && heap[right] < heap[left]) right else left
                if (last <= heap[child]) break
                heap[index] = heap[child]
                index = child
            }
            heap[index] = last
        }
        visited += 1
        return Batch(current, visited)
    }

    fun discover(children: Sequence<String>) {
        for (child in children) {
            require(SyncDirectoryBatches.direct(child, current) && validDirectory(child)) { "Invalid folder batch" }
            // Excluded or already queued folders are skipped quietly, while invalid ones fail the
            // batch.
            if (!options.includesDirectory(child) || child in pending) continue
            require(pending.size < maxDirectories) { "Too many folder batches" }
            pending.add(child)
            // Sift up: adding "a" to the heap ["b","c"] moves "b" to index 2 and puts "a" at the
            // root.
            var index = heap.size
            heap.add(child)
            while (index > 0) {
                val parent = (index - 1) / 2
                if (heap[parent] <= child) break
                heap[index] = heap[parent]
                index = parent
            }
            heap[index] = child
        }
    }

    data class Batch(val path: String, val number: Int) {
        fun label(rootName: String): String =
            "Folder $number${path.ifEmpty { rootName }}"
    }

    private companion object {
        const val maxDirectories = 50_000
    }
}
