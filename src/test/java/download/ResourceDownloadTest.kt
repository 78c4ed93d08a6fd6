package download

import ai.AiResourceRequest
import analytics.AiServerV3
import api.ApiClient
import app.bench.bokeh.BokehBenchmark
import app.device.FileUtil
import app.superres.SuperResolutionBench
import bench.base.BenchTask
import dorvizo.BenchManager
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import server.TestServer
import server.awaitValue
import stubserver.ResourceZips
import java.io.File

/**
 * The resource download as CheckingActivity does it, on the stand-in server: the zip's URL from
 * getResource, a Downloader that is broken off and resumed (Range) to the same bytes, the zip
 * unzipped into ai_data/ and checked by BenchManager.verifyAllTasks.
 */
@RunWith(RobolectricTestRunner::class)
class ResourceDownloadTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.stub
        }
    }

    /** BenchManager makes its tasks, and they their paths, once; this test's data folder is its own. */
    private fun tasksForThisDataFolder() =
        ReflectionHelpers.callStaticMethod<Any>(BenchManager::class.java, "__staticInitializer__")

    @Test
    fun downloadBrokenOffResumesToTheSameBytesAndTheResourceVerifies() {
        val name = "normal_101_v1"
        tasksForThisDataFolder()
        assertEquals(name, BenchManager.deviceTypeName) // this host runs the TensorFlow Lite tasks
        // the server's own resource zips (another test may have put its maker in)
        TestServer.stub.setResourceMaker(ResourceZips())

        val url = awaitValue<String?> { done -> ApiClient.request(AiServerV3, AiResourceRequest(name) { done(it); null }) }!!
        assertTrue(url, url.endsWith("/resource/$name.zip"))
        val whole = ApiClient.okHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() }

        val zip = File(BenchTask.resolvePath("resource.zip"))
        val temp = File(Downloader.toTempPath(zip.path))
        val downloader = Downloader(DownloadItem("ai_resource", url, zip.path))
        var breakOffAbove: Float? = 40f
        var done = 0
        val errors = mutableListOf<Throwable>()
        downloader.addListener(object : Downloader.DownloadListener {
            override fun onStart() {}
            override fun onProgress(progress: Float) {
                breakOffAbove?.let { if (progress > it) downloader.cancel() }
            }
            override fun onDone() {
                done++
            }
            override fun onError(e: Throwable) {
                errors += e
            }
        })

        downloader.download()
        assertTrue(errors.toString(), errors.single() is Downloader.DownloadAbortedException)
        assertEquals(0, done)
        assertFalse(zip.exists())
        val kept = temp.readBytes()
        assertTrue("${kept.size} of ${whole.size}", kept.isNotEmpty() && kept.size < whole.size)
        assertArrayEquals(whole.copyOf(kept.size), kept)

        breakOffAbove = null
        downloader.download() // the same Downloader again, as CheckingActivity resumes: from the temp file's length
        assertEquals(1, errors.size)
        assertEquals(1, done)
        assertFalse(temp.exists())
        assertArrayEquals(whole, zip.readBytes())

        val dataFolder = File(BenchTask.resolvePath(""))
        assertTrue(FileUtil.unzip(zip, dataFolder))
        // the reference folders are fixed when their classes load, maybe in an earlier test with a
        // data folder of its own: the resource goes there too
        for (folder in setOf(File(SuperResolutionBench.getOriginalDir()).parentFile, File(BokehBenchmark.getOriImageDir()).parentFile)) {
            if (folder.canonicalPath != dataFolder.canonicalPath) assertTrue(FileUtil.unzip(zip, folder))
        }
        FileUtil.deleteFile(zip)
        tasksForThisDataFolder()
        assertTrue(BenchManager.verifyAllTasks())

        assertTrue(File(BenchTask.resolvePath("classify_image_set"), "classify_042.png").delete())
        tasksForThisDataFolder() // new tasks list their image folders again
        assertFalse(BenchManager.verifyAllTasks())
    }

    @Test
    fun anErrorStatusIsNoDownload() {
        val zip = File(BenchTask.resolvePath("missing.zip"))
        Downloader(DownloadItem("ai_resource", TestServer.stub.baseUrl() + "/no-such.zip", zip.path)).download()
        assertFalse(zip.exists())
    }
}
