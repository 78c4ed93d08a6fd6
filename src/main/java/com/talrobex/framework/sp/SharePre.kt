package com.talrobex.framework.sp

import android.app.ActivityManager
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Process
import com.talrobex.dorvizo.App
import prefs.PrefsStore

/**
 * String prefs for code that also runs in a process of its own (the *NewProcess screens). In the
 * app's main process it reads and writes PrefsStore itself; in any other process it goes through
 * SharePreProvider, which runs in the main process, so every process sees the same values.
 */
object SharePre {
    // SharePreProvider's columns; type 1 is String
    private const val TYPE_STRING = 1

    private val uri: Uri get() = Uri.parse("content://${App.instance.packageName}.provider.sp")

    fun isMainProcess(): Boolean {
        val name = if (Build.VERSION.SDK_INT >= 28) {
            Application.getProcessName()
        } else {
            val manager = App.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        return name == null || name == App.instance.packageName
    }

    fun getString(key: String, def: String, file: String): String {
        if (isMainProcess()) return PrefsStore.getString(key, def, file) ?: def
        val values = ContentValues().apply {
            put("type", TYPE_STRING)
            put("key", key)
            put("value_def", def)
            put("file_name", file)
        }
        // The provider answers a read with the value as the last path segment of the returned Uri.
        return App.instance.contentResolver.insert(uri, values)?.lastPathSegment ?: def
    }

    fun putString(key: String, value: String, file: String) {
        if (isMainProcess()) {
            PrefsStore.putString(key, value, file)
            return
        }
        val values = ContentValues().apply {
            put("type", TYPE_STRING)
            put("key", key)
            put("value", value)
            put("file_name", file)
        }
        App.instance.contentResolver.update(uri, values, null, null)
    }
}
