/*
 * Loads the composition's first media from saved state, a single base extra, or a JSON list of up
 * to five inputs, converting content URIs and trimmed videos to local files recorded in owned. It
 * then records the committed snapshot and undo/redo history; any non-cancellation failure ends
 * processing and shows the error.
 */
package app.iso.gk.ui.edit

import android.os.Bundle
import app.iso.gk.utils.EditCommandExport
import app.iso.gk.utils.TrimBounds
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Saved state takes priority over intent extras, and the five-item limit is checked before any
 * file is resolved or encoded.
 */
internal suspend fun PipCompositionActivity.openInitialMedia(state: Bundle?) { try { when { state?.containsKey("composition") == true -> restore(state.getString("composition")!!); intent.getStringExtra("pip_inputs") == null -> { val base=intent.getStringExtra("pip_base")?:error("Missing media"); add(base, intent.getBooleanExtra("pip_base_video",false), -1) }; else -> { val inputs=JSONArray(intent.getStringExtra("pip_inputs").orEmpty()); setProcessing(true); updateToolSelection(); status.text="Preparing PiP media…"; require(inputs.length()<=5){"Choose up to five media items for a composition"}
for(i in 0 until inputs.length()){ val o=inputs.getJSONObject(i); var src=o.getString("path"); val video=o.getBoolean("video"); if(src.startsWith("content:")){ src=withContext(Dispatchers.IO){resolveContentPath(src,video)}; owned += src }
 // Trimming runs only when start or end is positive, since end defaults to -1. For start 2000 and
 // end 7000, the clip is cut with -ss 2.0 and -t 5.0.
 if(video){ val start=o.optLong("start",0); val end=o.optLong("end",-1); if(start>0||end>0){ val total=withContext(Dispatchers.IO){sourceDuration(src)}; val r=TrimBounds.restore(start,end,total)?:error("Invalid trim"); val out=File.createTempFile("pip-trim-",".mp4",cacheDir); owned += out.path; val cmd="-ss ${r.startMs/1000.0} -i ${TextCompositionExport.q(src)} -t ${(r.endMs-r.startMs)/1000.0} -map 0:v:0 -map 0:a? -c:v libx264 -preset veryfast -crf 12 -c:a aac -y ${TextCompositionExport.q(out.path)}"; check(EditCommandExport.run(cmd,r.endMs-r.startMs){}){"Could not prepare trimmed clip"}; src=out.path } }
 add(src,video,freeGroup()?:error("All five slots are occupied")) }
 grid.arrangeInitial(); setProcessing(false); status.text="Pinch to zoom · Drag to frame · Drag pane borders to resize." } }
 // Runs after every branch, so the undo baseline matches the opened media.
 committed = snapshot(); undo += state?.getStringArrayList("undo").orEmpty(); redo += state?.getStringArrayList("redo").orEmpty(); refreshHeader(); place()
} catch(e:Exception){ if(e is CancellationException) throw e; setProcessing(false); updateToolSelection(); status.text = "Unable to open media: ${e.message}" } }
