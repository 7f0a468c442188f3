package com.solvivio.app

import android.app.Application
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Appearance
import com.solvivio.app.data.Cache
import com.solvivio.app.data.Repository
import java.io.File

/** App-scoped wiring: one response cache, persisted appearance and analytics, initialized once. */
class SolvivioApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application onCreate runs before any activity, so these singletons are ready for the
        // first screen.
        Repository.cache = Cache(File(cacheDir, "api"))
        Appearance.init(this)
        Analytics.init(this) // Firebase Analytics; inert if not configured
    }
}
