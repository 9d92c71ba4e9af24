/*
 * Listens to activity lifecycle events and acts only on resume, calling ProAccounts.refresh every
 * time any activity resumes; all other callbacks do nothing.
 */
package app.iso.gk.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle

private class ProAccountsLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = ProAccounts.refresh()
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
