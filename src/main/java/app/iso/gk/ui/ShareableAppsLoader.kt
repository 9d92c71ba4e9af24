/*
 * Loads the shareable Android apps for the activity as a suspending block, ignoring the given
 * scope.
 */
package app.iso.gk.ui

import kotlinx.coroutines.CoroutineScope

private class ShareableAppsLoader(
    private val activity: QuickSendActivity,
) : suspend (CoroutineScope) -> List<ShareableAndroidApp> {

    override suspend operator fun invoke(scope: CoroutineScope): List<ShareableAndroidApp> =
        shareableAndroidApps(activity)
}
