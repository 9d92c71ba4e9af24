/*
 * Wraps the main looper as an Executor, so MediaController future listeners run on the main
 * thread.
 */
package app.iso.gk.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

internal fun Context.mainExecutorCompat(): Executor {
    return Executor { runnable -> Handler(Looper.getMainLooper()).post(runnable) }
}
