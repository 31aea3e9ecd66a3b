// Stand-in for the AppsFlyer SDK, an ad-attribution service: logs what it would send, and
// refuses start and logEvent before init.
package com.appsflyer

import android.content.Context
import android.util.Log

object AppsFlyerLib {
    private const val TAG = "AppsFlyerLib"
    private var devKey: String? = null

    @JvmStatic
    fun getInstance() = this

    /**
     * The conversion listener is ignored here, so no conversion callback ever arrives, unlike the
     * SDK, which reports attribution data to it.
     */
    fun init(devKey: String?, conversionListener: Any?, context: Context) {
        this.devKey = devKey
        Log.i(TAG, "init $devKey")
    }

    fun setDisableAdvertisingIdentifiers(disable: Boolean) = Log.i(TAG, "advertising ids disabled: $disable")
    fun setCollectAndroidID(collect: Boolean) = Log.i(TAG, "collect Android ID: $collect")
    fun setCollectIMEI(collect: Boolean) = Log.i(TAG, "collect IMEI: $collect")
    fun start(context: Context) = send("start ${context.javaClass.simpleName}")
    fun logEvent(context: Context, name: String?, values: Map<String, Any?>?) = send("logEvent $name $values")

    private fun send(what: String) =
        if (devKey == null) Log.e(TAG, "not initialized, refused: $what") else Log.i(TAG, what)
}
