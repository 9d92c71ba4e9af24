/*
 * Produces the edited output in a new cache file. A video goes through
 * TextCompositionExport.runSections with progress posted to the UI thread. An image is decoded,
 * overlaid with the artwork bitmap and saved as PNG on the IO dispatcher. On success the file path
 * and kind go back through setResult. Any failure deletes the file, and processing is switched off
 * either way.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the source with the text applied to a cache file and hands its path back as the activity result. */
internal suspend fun TextCompositionActivity . runExport ( isVideo : Boolean , exportSections : List < TextCompositionExport.Section > , artwork : TextArtwork , timeline : TextTimeline , horizontalPlacement : Float , verticalPlacement : Float , ) {
    // The suffix matches the chosen format, so the returned path carries the right extension.
    val destination = File . createTempFile ( "text-edit-" , if ( isVideo ) ".mp4" else ".png" , cacheDir )
    try {
        if ( isVideo ) {
            // Updates may land after the finally block clears processing; this check keeps a late
            // percentage from overwriting the final status.
            val applied = TextCompositionExport . runSections ( File ( source ) , video , destination , duration , width , height , exportSections ) { percent -> runOnUiThread { if ( processing ) {
                    progress . progress = percent
                    status . text = "Applying text · $percent%"
                } } }
            // A false result becomes an exception, so the catch block deletes the partial file.
            check ( applied )
        } else withContext ( Dispatchers . IO ) {
            val decoded = BitmapFactory . decodeFile ( source )
            // decodeFile can return an immutable bitmap, and Canvas can only draw into a mutable
            // one.
            val base = decoded . copy ( Bitmap . Config . ARGB_8888 , true )
            decoded . recycle ( )
            val overlay = artwork . bitmap ( timeline . script )
            try {
                // Placement is a fraction of the free space. For example, width 1000 with a
                // 200-wide overlay at 0.5 gives x = 400.
                Canvas ( base ) . drawBitmap ( overlay , ( width - overlay . width ) * horizontalPlacement , ( height - overlay . height ) * verticalPlacement , null )
                destination . outputStream ( ) . use { output -> check ( base . compress ( Bitmap . CompressFormat . PNG , 100 , output ) ) }
            } finally {
                base . recycle ( )
                overlay . recycle ( )
            }
        }
        setResult ( Activity . RESULT_OK , Intent ( ) . putExtra ( "pip_result" , destination . path ) . putExtra ( "pip_result_video" , isVideo ) )
        backgroundWork . whenVisible { finish ( ) }
    } catch ( error : Exception ) {
        backgroundWork . failure ( )
        destination . delete ( )
        // Cancellation is rethrown after cleanup, so the coroutine still ends as cancelled and no
        // error text appears.
        if ( error is CancellationException ) throw error
        status . text = "Unable to apply text. Please try again."
    } finally {
        setProcessing ( false )
        progress . visibility = View . GONE
    }
}
