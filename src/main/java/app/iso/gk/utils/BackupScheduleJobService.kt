/*
 * Runs a scheduled backup as a JobService, writing a backup of every settings category except
 * fingerprints into the schedule directory. Each new file is recorded in preferences under "owned"
 * with its path, creation time and SHA-256. Expired recorded files are then pruned. The work runs
 * in a coroutine on a scope tied to the service, with file work on Dispatchers.IO. After success
 * or a logged failure it calls jobFinished and hands the reschedule decision to
 * BackupSchedule.schedule.
 */
package app.iso.gk.utils

import android.app.job.JobParameters
import android.app.job.JobService
import android.net.Uri
import android.util.Log
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.ui.BackupRestoreModel
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@AndroidEntryPoint(JobService::class) class BackupScheduleJobService:Hilt_BackupScheduleJobService(){@Inject lateinit var database: GalleryDatabase;private val scope=CoroutineScope(SupervisorJob()+Dispatchers.Main);private var task:Job?=null
 override fun onStartJob(params:JobParameters):Boolean{
  if(!BackupSchedule.enabled(this))return false
  // Returning true below tells the system the job keeps running in this coroutine. reschedule
  // stays true if an exception escapes before ScheduledBackupStatus.run returns.
  task=scope.launch{var reschedule=true;val model=BackupRestoreModel.shared(application,database)
   // The backup is saved into a hidden ".partial" file beside the final name, and writeAndPublish
   // receives both files.
   try{reschedule=!ScheduledBackupStatus.run(BackupSchedule.statusOwner,{BackupSchedule.persistStatus(this@BackupScheduleJobService,it)}){model.scheduled{backup->withContext(Dispatchers.IO){val directory=BackupSchedule.directory(this@BackupScheduleJobService);val file=File(directory,"obvoTo-$packageName-${System.currentTimeMillis()}-${UUID.randomUUID()}.obvoto");val selected=SettingsBackup.Category.entries.filterNot{it==SettingsBackup.Category.FINGERPRINTS}.toSet();val temp=File(directory,".${file.name}.partial");BackupSchedulePublication.writeAndPublish(temp,file){backup.save(Uri.fromFile(temp),selected)}
    // check turns a failed synchronous commit into an exception, which is logged below and leaves
    // reschedule true.
    val now=System.currentTimeMillis();val preferences=BackupSchedule.prefs(this@BackupScheduleJobService);val owned=JSONArray(preferences.getString("owned","[]"));owned.put(JSONObject().put("path",file.path).put("created",now).put("hash",digest(file)));check(preferences.edit().putString("owned",owned.toString()).putLong("lastSuccess",now).commit())
    // expired backups are deleted only if they still sit in the backup directory and their hash is unchanged
    val entries=(0 until owned.length()).map{owned.getJSONObject(it)};val remove=BackupRetention.expired(entries.map{BackupRetention.Entry(it.getString("path"),it.getLong("created"))},file.path,now,BackupSchedule.days(this@BackupScheduleJobService),BackupSchedule.replace(this@BackupScheduleJobService)).toSet();val remaining=JSONArray();entries.forEach{val owned=File(it.getString("path"));if(owned.path !in remove||owned.parentFile?.canonicalFile!=directory||owned.canonicalPath!=owned.path||!owned.isFile||digest(owned)!=it.getString("hash")||!owned.delete())remaining.put(it)}
    // The list is rewritten to hold only entries that were kept or failed to delete. A
    // CancellationException is rethrown, so a cancelled run skips jobFinished and rescheduling.
    check(preferences.edit().putString("owned",remaining.toString()).commit())}}}}catch(exception:CancellationException){throw exception}catch(exception:Exception){Log.e("BackupSchedule","Scheduled backup failed",exception)};jobFinished(params,false);BackupSchedule.schedule(this@BackupScheduleJobService,reschedule)};return true}
 /**
  * Streams the file in 131072-byte chunks (128 shl 10) and returns the digest as 64 lowercase hex
  * characters.
  */
 private fun digest(file:File)=MessageDigest.getInstance("SHA-256").also{digest->FileInputStream(file).use{val buffer=ByteArray(128 shl 10);while(true){val read=it.read(buffer);if(read<0)break;digest.update(buffer,0,read)}}}.digest().joinToString(""){"%02x".format(it)}
 /**
  * Asks the system to retry the job only while the schedule is still enabled.
  */
 override fun onStopJob(params:JobParameters):Boolean{task?.cancel();return BackupSchedule.enabled(this)}
 override fun onDestroy(){scope.cancel();super.onDestroy()}}
