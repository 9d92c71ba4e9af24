package app.iso.gk.notes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TodoReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish on every path, including when delivery or restore throws.
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                if (intent.action == "app.iso.gk.TODO_REMINDER") {
                    val profile = intent.getStringExtra("profile").orEmpty()
                    val note = intent.getStringExtra("note").orEmpty()
                    if (profile.isNotBlank() && note.isNotBlank()) TodoReminders.deliver(appContext, TodoReminder(profile, note, intent.getLongExtra("due", 0L))) } else TodoReminders.restore(appContext)
            } catch (error: Exception) {
                Log.w("TodoReminders", "Reminder delivery or restore failed", error)
            } finally {
                pending.finish()
            }
        }
    }
}
