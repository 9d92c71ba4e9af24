/*
 * Lets Glide load the picture embedded in an audio file, using an AudioArtwork as the model.
 * Factory hands Glide a loader bound to the application context, and buildLoadData pairs a cache
 * key with a Fetcher. The Fetcher reads the embedded picture through MediaMetadataRetriever and
 * returns it as a ByteBuffer for Glide's decoders. A volatile flag set by cancel stops the
 * callbacks from firing after cancellation.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.IOException
import java.nio.ByteBuffer

class AudioArtworkLoader(
    private val context: Context,
) : ModelLoader<AudioArtwork, ByteBuffer> {
    /**
     * The key carries both the URI and the modification time, so a file changed on disk gets a new
     * cache entry.
     */
    override fun buildLoadData(
        model: AudioArtwork,
        width: Int,
        height: Int,
        options: Options,
    ) = ModelLoader.LoadData<ByteBuffer>(
        ObjectKey("audio-art-v1:${model.uri}:${model.modified}"),
        Fetcher(context, model),
    )

    override fun handles(model: AudioArtwork) = true

    /**
     * The application context is passed on so the loader never holds an activity.
     */
    class Factory(private val context: Context) : ModelLoaderFactory<AudioArtwork, ByteBuffer> {
        override fun build(multiFactory: MultiModelLoaderFactory) =
            AudioArtworkLoader(context.applicationContext)

        override fun teardown() = Unit
    }

    private class Fetcher(
        private val context: Context,
        private val model: AudioArtwork,
    ) : DataFetcher<ByteBuffer> {
        @Volatile private var cancelled = false

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
            if (cancelled) return
            try {
                val retriever = MediaMetadataRetriever()
                // The retriever is released in finally, even when setDataSource throws.
                val bytes = try {
                    retriever.setDataSource(context, model.uri)
                    retriever.embeddedPicture
                } finally {
                    retriever.release()
                }
                // Checked again after the read, because cancel can run while the retriever is
                // working.
                if (cancelled) return
                // Reports a failure both when no picture is embedded and when it is larger than
                // MAX_ARTWORK_BYTES.
                if (bytes == null || bytes.size > MAX_ARTWORK_BYTES) {
                    callback.onLoadFailed(IOException("No supported embedded artwork"))
                } else {
                    callback.onDataReady(ByteBuffer.wrap(bytes))
                }
            } catch (exception: Exception) {
                // After cancellation, errors are dropped without calling the callback.
                if (!cancelled) callback.onLoadFailed(exception)
            }
        }

        override fun cleanup() = Unit
        override fun cancel() { cancelled = true }
        override fun getDataClass() = ByteBuffer::class.java
        override fun getDataSource() = DataSource.LOCAL
    }

    private companion object {
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes.
         */
        const val MAX_ARTWORK_BYTES = 8 * 1024 * 1024
    }
}
