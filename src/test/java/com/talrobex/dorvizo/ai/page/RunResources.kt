package com.talrobex.dorvizo.ai.page

import app.bench.bokeh.BokehBenchmark
import app.device.FileUtil
import app.superres.SuperResolutionBench
import bench.base.BenchTask
import com.talrobex.dorvizo.App
import dorvizo.BenchManager
import org.robolectric.util.ReflectionHelpers
import stubserver.ResourceZips
import java.io.File

/**
 * The run's data on this host: the stand-in server's resource zip for this phone, unpacked under
 * ai_data/ where the tasks read it.
 */
object RunResources {
    val root: File get() = File(BenchTask.resolvePath(""))

    /**
     * BenchManager makes its tasks, and the reference folders their paths, once; they are made
     * again for this test's data folder.
     */
    fun tasksForThisDataFolder() {
        ReflectionHelpers.callStaticMethod<Any>(SuperResolutionBench::class.java, "__staticInitializer__")
        ReflectionHelpers.callStaticMethod<Any>(BokehBenchmark::class.java, "__staticInitializer__")
        ReflectionHelpers.callStaticMethod<Any>(BenchManager::class.java, "__staticInitializer__")
    }

    /** Unpacks the server's zip for this phone's resource name into ai_data/, as the download screen does. */
    fun unpack(bytes: ByteArray = ResourceZips().make(BenchManager.deviceTypeName)) {
        val zip = File(App.instance.getExternalFilesDir("ai_data"), "resource.zip")
        zip.writeBytes(bytes)
        check(FileUtil.unzip(zip, zip.parentFile))
        zip.delete()
    }

    fun clear() {
        App.instance.getExternalFilesDir("")?.deleteRecursively()
    }
}
