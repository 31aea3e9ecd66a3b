// Stand-in for Firebase Analytics: logs each event instead of sending it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

object FirebaseAnalytics {
    @JvmStatic
    fun getInstance(context: Context) = this

    fun logEvent(name: String, params: Bundle?) = Log.i("FirebaseAnalytics", "$name $params")
}
