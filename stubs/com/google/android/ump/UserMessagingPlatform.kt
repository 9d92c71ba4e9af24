// Stand-in for Google's User Messaging Platform consent SDK (part of the ad service, not rebuilt):
// only the members the app calls. Consent is reported as not required, and no form is shown.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

fun interface OnConsentInfoUpdateSuccessListener {
    fun onConsentInfoUpdateSuccess()
}

fun interface OnConsentInfoUpdateFailureListener {
    fun onConsentInfoUpdateFailure(formError: FormError)
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

interface ConsentInformation {
    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus

    fun canRequestAds(): Boolean

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    )

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }
}

object UserMessagingPlatform {
    /**
     * One fixed answer serves every context: consent is never fetched, ads may always be
     * requested, and onSuccess runs at once within the call, whereas the real SDK asks its server
     * and answers later.
     */
    private val notRequired = object : ConsentInformation {
        override val privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED

        override fun canRequestAds() = true

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: OnConsentInfoUpdateSuccessListener,
            onFailure: OnConsentInfoUpdateFailureListener,
        ) = onSuccess.onConsentInfoUpdateSuccess()
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = notRequired

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(FormError(0, "No privacy options form is required."))
}
