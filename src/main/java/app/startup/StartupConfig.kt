package app.startup

import android.content.pm.ApplicationInfo
import com.talrobex.dorvizo.App

object StartupConfig {
    /**
     * A build that is not debuggable is a release build.
     */
    val isRelease: Boolean
        get() = (App.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0
}
