package landatro.bible.app

import android.app.Application
import androidx.work.Configuration
import landatro.appsflyer.AppsflyerPlugin

/*
 * The app: initializes AppsFlyer before any Flutter engine attaches its plugin, and gives
 * WorkManager its configuration.
 */
class MainApplication: Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Adding AppsflyerPlugin to an engine throws if this has not run first.
        AppsflyerPlugin.initialize(this)
    }

    /**
     * Default settings; providing them here lets WorkManager initialize on demand.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
