package app.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Starts the app's screens and keeps the list of its started activities (App registers it as the
 * activity lifecycle callbacks), so [keepOnly] can close the others.
 */
object ActivityNavigator : Application.ActivityLifecycleCallbacks {
    /** Activities that have been started and are not destroyed yet, oldest first. */
    private val started = LinkedHashSet<Activity>()

    /**
     * Opens [cls] with the given extras; from a context that is no activity it opens in a new task.
     */
    fun startActivity(context: Context, cls: Class<*>, vararg extras: Pair<String, Any?>) {
        val intent = Intent(context, cls)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        for ((key, value) in extras) {
            when (value) {
                null -> intent.putExtra(key, null as String?)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("extra $key: unsupported type ${value.javaClass.name}")
            }
        }
        context.startActivity(intent)
    }

    /**
     * Finishes every started activity that is not a [cls]. An activity still in onCreate has not
     * been started yet, so a screen calling this while it is created stays open.
     */
    fun keepOnly(cls: Class<*>) {
        started.filter { !cls.isInstance(it) }.forEach { it.finish() }
    }

    override fun onActivityStarted(activity: Activity) {
        started.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        started.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
