/*
 * Computes an audio print for a media item in three steps: SHA-256 over the whole file, the
 * duration from MediaMetadataRetriever, then an FFmpegKit run that writes raw Chromaprint words
 * for the first audio stream to a temporary cache file. Those words become unsigned hashes in a
 * VideoSimilarity.Print marked as audio. read runs the work inside DecoderResources.decode. The
 * result is null when the item has no uri, its stream cannot be opened, or ffmpeg fails.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.iso.gk.model.MediaItemObj
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

// Chromaprint acoustic fingerprinting through FFmpegKit.
object AudioFingerprint {

	fun read(context: Context, media: MediaItemObj): VideoSimilarity.Print? =
		DecoderResources.decode {
			readOwned(context, media)
		}

	private fun readOwned(context: Context, media: MediaItemObj): VideoSimilarity.Print? {
		val uri = media.uri ?: return null
		val digest = MessageDigest.getInstance("SHA-256")
		context.contentResolver.openInputStream(uri)?.use { input ->
			val buffer = ByteArray(64 * 1024)
			while (true) {
				val read = input.read(buffer)
				if (read < 0) break
				digest.update(buffer, 0, read)
			}
		} ?: return null
		// Lowercase hex with two characters per byte, so a SHA-256 digest gives 64 characters.
		val digestText = digest.digest().joinToString("") { "%02x".format(it) }
		// Prefer the duration reported by the retriever, falling back to the media item's own value.
		val retrieverDuration = MediaMetadataRetriever().run {
			try {
				setDataSource(context, uri)
				extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: media.duration
			} finally {
				release()
			}
		}
		val output = File.createTempFile("audio-fingerprint-", ".raw", context.cacheDir)
		// The finally block deletes the temporary file on every exit, including the early null
		// return on ffmpeg failure.
		try {
			// File URIs are passed to ffmpeg as plain paths; any other scheme goes through a SAF
			// read parameter.
			val input = if (uri.scheme == "file") uri.path!!
				else FFmpegKitConfig.getSafParameterForRead(context, uri)
			val success = ReturnCode.isSuccess(FFmpegKit.executeWithArguments(arrayOf(
				"-i", input, "-map", "0:a:0", "-vn", "-ac", "1", "-ar", "11025",
				"-c:a", "pcm_s16le", "-f", "chromaprint", "-fp_format", "raw", "-y", output.path
			)).returnCode)
			if (!success) return null
			val bytes = output.readBytes()
			val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())
			val hashes = ArrayList<Long>(bytes.size / Int.SIZE_BYTES)
			// Each 4 bytes are read in native order and masked to stay unsigned, so -1 becomes
			// 4294967295; a trailing remainder under 4 bytes is ignored.
			repeat(bytes.size / Int.SIZE_BYTES) { hashes.add(buffer.int.toLong() and 0xffff_ffffL) }
			return VideoSimilarity.Print(uri.toString(), retrieverDuration, 0, 0, media.size,
				hashes, emptyList(), audio = true, digest = digestText)
		} finally {
			output.delete()
		}
	}
}
