/*
 * Reads a delete-plan file back into its contents through DuplicateDeletePlan.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateDeletePlan
import java.io.File

internal fun readDeletePlan(plan: File): DuplicateDeletePlan.Contents =
    DuplicateDeletePlan.read(plan)
