/*
 * Writes a delete-plan file from the groups, chosen keys and the model's scanned media, using the
 * application context.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.utils.DuplicateDeletePlan
import java.io.File

internal fun writeDeletePlan(
    model: DuplicateFinderViewModel,
    groups: List<List<DuplicateFinderViewModel.Entry>>, chosen: Set<String>
): File =
    DuplicateDeletePlan.write(
        model.getApplication<Application>(), groups, chosen, model.scannedMedia
    )
