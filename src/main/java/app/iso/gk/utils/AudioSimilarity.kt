/*
 * Matches two audio prints either by equal non-empty file digests or by bitwise comparison of
 * their hash sequences at offsets -3 to 3, once durations are close.
 */
package app.iso.gk.utils

import kotlin.math.abs

object AudioSimilarity {

	fun matches(a: VideoSimilarity.Print, b: VideoSimilarity.Print): Boolean {
		if(!a.audio || !b.audio) return false
		if(a.digest.isNotEmpty() && a.digest == b.digest) return true
		if(!VideoSimilarity.closeDuration(a.duration, b.duration)) return false
		val left = a.hashes
		val right = b.hashes
		val overlap = minOf(left.size, right.size)
		// At least 80 overlapping hashes and 16 distinct values on each side are required.
		if(overlap < 80 || left.distinct().size < 16 || right.distinct().size < 16) return false
		// Allowed length gap is one percent of overlap, never under 4: overlap 1000 allows 10.
		if(abs(left.size - right.size) > maxOf(4, overlap / 100)) return false
		for(shift in -3..3) {
			// Bounds keep both i and i + shift inside their lists.
			val ranges = (maxOf(0, -shift) until minOf(left.size, right.size - shift))
			val distances = ranges.map { i ->
				java.lang.Integer.bitCount(((left[i] xor right[i + shift]) and 0xffff_ffffL).toInt()) / 32.0
			}
			if(distances.isEmpty() || distances.average() > .08) continue
			// A glued signal cannot hide a region with unrelated audio behind a global average.
			if(distances.chunked(40).all { it.average() <= .14 }) return true
		}
		return false
	}
}
