// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt): the load error that every
// ad request of the stand-in ends with.
package com.google.android.libraries.ads.mobile.sdk.common

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError(code=$code, message=$message)"

    companion object {
        const val NO_FILL = 3
    }
}
