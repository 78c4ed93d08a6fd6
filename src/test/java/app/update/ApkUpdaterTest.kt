/*
 * Drives ApkUpdater.requestUpdateConfig against a server whose advertised version each test sets.
 * With version 43, the updater answers with the up-to-date toast. With 44, an UpdateDialog shows
 * the version; confirming it downloads an APK to ApkDownloader.DOWNLOAD_APK_PATH and starts an
 * ACTION_VIEW install intent. Both tests poll with awaitTrue, since the outcome is not yet there
 * when requestUpdateConfig returns.
 */
package app.update

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.talrobex.dorvizo.R
import download.dialog.UpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.TestServer
import server.awaitTrue
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Touching TestServer.stub here gets it set up once for the class, before the first
            // request.
            TestServer.stub
        }
    }

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun noNewerVersionShowsLatestToast() {
        // As the expected toast shows, version 43 is the case the updater treats as not newer, so
        // no dialog appears.
        TestServer.stub.setAppVersion(43, "4.3")
        ApkUpdater(activity).requestUpdateConfig()

        awaitTrue { ShadowToast.shownToastCount() > 0 }
        assertEquals(activity.getString(R.string.updateIsLatestVersion), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerVersionIsShownDownloadedAndInstalled() {
        TestServer.stub.setAppVersion(44, "4.4")
        // Storage permissions and install-package permission are set before the request, because
        // this flow is followed all the way to the install intent.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        ApkUpdater(activity).requestUpdateConfig()

        awaitTrue { ShadowDialog.getLatestDialog() is UpdateDialog }
        val dialog = ShadowDialog.getLatestDialog() as UpdateDialog
        assertTrue(dialog.contentView.text.contains("Version 4.4 (44)"))
        dialog.confirmButton.performClick()

        var install: Intent? = null
        // The lambda stores the intent it reads, since nextStartedActivity removes it from the
        // queue and a second read would not return it.
        awaitTrue { install = shadowOf(activity).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The downloaded file is opened as a zip and its version.txt entry is checked, which ties
        // the file to the version 44 answer.
        ZipFile(File(ApkDownloader.DOWNLOAD_APK_PATH)).use { apk ->
            val version = apk.getInputStream(apk.getEntry("version.txt")).reader().readText()
            assertTrue(version.contains("versionCode=44"))
        }
    }
}
