package app.iso.gk.notes

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.iso.gk.R
import app.iso.gk.ui.NotesActivity
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.TransferDialogPrefs

object TodoReminders {
    private const val CHANNEL = "todo-reminders"

    private fun key(r: TodoReminder) = Uri.Builder().scheme("obvoto-todo")
        .authority("reminder").appendPath(r.profile)
        .appendPath(r.note).build()

    /**
     * Every reminder uses request code 0, but the data URI keeps their PendingIntents distinct.
     * FLAG_UPDATE_CURRENT overwrites the extras, so rescheduling a note replaces its due time.
     */
    private fun pending(c: Context, r: TodoReminder) = PendingIntent.getBroadcast(c, 0, Intent(c, TodoReminderReceiver::class.java).setAction("app.iso.gk.TODO_REMINDER").setData(key(r)).putExtra("profile", r.profile).putExtra("note", r.note).putExtra("due", r.due),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun channel(c: Context) {
        c.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "To-do reminders", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun allowed(c: Context): Boolean {
        channel(c)
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false
        return c.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun schedule(c: Context, r: TodoReminder) {
        // Past due times are clamped to one second ahead; a due of 0 fires about 1000 ms after
        // scheduling.
        c.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, maxOf(r.due, System.currentTimeMillis() + 1000), pending(c, r))
    }

    fun cancel(c: Context, profile: String, note: String) {
        // The key ignores due, so 0 matches whatever alarm and notification exist for this pair.
        val target = TodoReminder(profile, note, 0)
        c.getSystemService(AlarmManager::class.java).cancel(pending(c, target))
        NotificationManagerCompat.from(c).cancel(key(target).toString(), 1)
    }

    suspend fun restore(c: Context) = NotesRepository.get(c).reminders().forEach { schedule(c, it) }

    suspend fun deliver(c: Context, r: TodoReminder) {
        if (!allowed(c)) return
        val repository = NotesRepository.get(c)
        // Only alarms for a reminder the repository still lists go on.
        if (!repository.reminders().contains(r)) return
        // An alarm that fired early is re-armed for its same due time instead of notifying.
        if (r.due > System.currentTimeMillis()) return schedule(c, r)
        if (!repository.claimReminder(r.profile, r.note, r.due, System.currentTimeMillis())) return
        val isTodo = repository.get(r.profile, r.note)?.kind == "todo"
        if (!TransferDialogPrefs.pluginEnabled(c, "${if (isTodo) "todo" else "note"}-reminder")) return
        val title = if (isTodo) "To-do reminder" else "Note reminder"
        val message = if (isTodo) "Your list is ready to review." else "Your note is ready to review."
        DuplicateScanCompletion.reminderIfOpen(title, message)
        val open = PendingIntent.getActivity(c, 0, Intent(c, NotesActivity::class.java).setData(key(r)) .putExtra("todo", isTodo)
            .putExtra("reminderProfile", r.profile).putExtra("reminderNote", r.note), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // If posting throws SecurityException, setReminder is called with the same profile, note
        // and due.
        try {
            NotificationManagerCompat.from(c).notify(key(r).toString(), 1,
                NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_check)
                    .setContentTitle(title).setContentText(message).setContentIntent(open)
                    .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build())
        } catch (_: SecurityException) { repository.setReminder(r.profile, r.note, r.due) }
    }
}
