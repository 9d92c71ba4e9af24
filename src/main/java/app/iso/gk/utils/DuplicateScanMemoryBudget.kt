package app.iso.gk.utils

/**
 * Heap guard for a running duplicate scan: [check] throws [Exhausted] when, after a collection,
 * more than [limit] of the heap is still in use, so the scan can wait instead of failing files.
 */
class DuplicateScanMemoryBudget(private val limit: Double = 0.85) {
    class Exhausted : Exception("Not enough memory to continue the scan")

    fun check() {
        if (usedFraction() <= limit) return
        System.gc()
        if (usedFraction() > limit) throw Exhausted()
    }

    private fun usedFraction(): Double {
        val runtime = Runtime.getRuntime()
        return (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory()
    }
}
