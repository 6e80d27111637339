/*
 * The Application the manifest names. It hands WorkManager its configuration on demand (no
 * initializer runs at startup for it), creates the new-articles notification channel, and brings
 * both periodic workers in line with the stored settings.
 */
package com.tellevel.app

import android.app.Application
import androidx.work.Configuration
import com.tellevel.app.notify.NewArticleWorker
import com.tellevel.app.update.UpdateWorker

class TelleVelApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        NewArticleWorker.createChannel(this)
        NewArticleWorker.sync(this)
        UpdateWorker.sync(this)
    }
}
