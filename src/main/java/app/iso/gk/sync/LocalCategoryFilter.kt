package app.iso.gk.sync

import kotlin.jvm.internal.Ref

/**
 * Reference to the `includeCategory` check of [DeviceSync.runWithOutcome],
 * bound to the notice, category selections, folder and shared-file-type flag
 * it needs; used to filter local entries by content category.
 */
internal class LocalCategoryFilter(
    private val categoryNotice: app.iso.gk.sync.SyncCategoryNotice,
    private val localCategories: SyncContentCategories.Selection,
    private val remoteCategories: Ref.ObjectRef<SyncContentCategories.Selection?>,
    private val folder: SyncFolders.Folder,
    private val sharedFileTypes: Ref.BooleanRef,
) : kotlin.Function1<String, Boolean?> {
    /**
     * remoteCategories and sharedFileTypes are Ref holders, so each call reads their current
     * values; the notice, local selection and folder stay fixed from construction.
     */
    override fun invoke(path: String) = DeviceSync.runWithOutcomeIncludeCategory(
        categoryNotice,
        localCategories,
        remoteCategories,
        folder,
        sharedFileTypes,
        path
    )
}
